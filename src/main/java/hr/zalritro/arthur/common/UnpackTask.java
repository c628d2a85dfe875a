/*
 * Prepares the service's data on a background thread. The constructor picks a data directory and
 * may show a progress dialog. doInBackground replaces old data when an update is needed, and
 * onPostExecute starts the native session if needed, closes the dialog and handles the start
 * intent.
 */
package hr.zalritro.arthur.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;

final class UnpackTask extends AsyncTask
{
    final AppService service;
    final Intent intent;

    public UnpackTask(AppService app, Intent startIntent)
    {
        super();
        service = app;

        // The external files directory is preferred, with the internal files directory used when
        // it is null or absent; the trailing slash lets file names be appended directly.
        if (service.dataDir == null)
        {
            File externalFilesDir = service.getExternalFilesDir(null);

            if ((externalFilesDir == null) || !externalFilesDir.exists())
                service.dataDir = service.getFilesDir().getAbsolutePath() + "/";
            else
                service.dataDir = externalFilesDir.getAbsolutePath() + "/";
        }

        intent = startIntent;

        // Runs on the constructing thread, so the dialog is up before work starts; it is
        // indeterminate and can't be cancelled.
        if ((App.getInstance() != null) && service.isUpdateNeeded())
        {
            App activity = App.getInstance();
            activity.progressDialog = ProgressDialog.show(activity,
                    activity.getString(StringIds.progressTitle),
                    "Unpacking archive. Please wait...",
                    true, false);
        }
    }
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
        // Unpack the archive if needed.
        if (service.isUpdateNeeded())
        {
            // Old data is removed before the content is unpacked again.
            service.cleanOldData();
            service.initContent();
        }

        return null;
    }
    
    @Override
    protected final void onPostExecute(Object result)
    {
        // Skipped when the session already exists, so re-running the task doesn't start it twice.
        if (!service.nativeInitialized)
            service.initNativeSession();

        if ((App.getInstance() != null) && !App.getInstance().isFinishing())
            App.getInstance().dismissProgress();

        // The intent is handled after the unpack finishes, so it sees the prepared data.
        service.handleIntent(intent);
    }
}
