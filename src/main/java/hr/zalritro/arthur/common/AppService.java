/*
 * Runs as an Android service that prepares the app's data directory and native library, and routes
 * incoming intents to the App activity or the request queue. onStartCommand hands each intent to
 * UnpackTask. The remaining methods are the steps for that work: checking version.bin against the
 * build stamp, clearing and unpacking assets, writing the new stamp, and initializing the natives.
 * handleIntent either activates App or queues external API requests in RequestQueue, which it
 * processes at once only when the natives are ready. Every file helper builds its paths by
 * appending names to dataDir, and shutdown and onDestroy take down foreground state, the natives
 * and finally the whole process.
 */
package hr.zalritro.arthur.common;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import hr.zalritro.arthur.api.UrlScheme;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

/**
 * Inicijalizira sistem, raspakira assets i pokrece Arturov proces.
 */

public class AppService extends Service {

    /**
     * Path prefix that must end with a separator, since names such as "version.bin" are appended
     * to it directly.
     */
    String dataDir;
    /**
     * Set only after Natives.init succeeds and cleared in onDestroy, and shutdown reads it before
     * leaving the foreground.
     */
    boolean nativeInitialized;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * A MAIN action brings App forward, or stops the service if no App instance exists. Any other
     * action queues a request only when the data string equals UrlScheme.apiPrefix exactly. It
     * then drains the queue directly if the natives are running, or opens the main activity so
     * they get started.
     */
    void handleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String dataString = intent.getDataString();
            if ("android.intent.action.MAIN".equals(action)) {
                if (App.getInstance() != null) {
                    App.getInstance().activate();
                } else {
                    stopSelf();
                }
            } else {
                // Called only for its side effect, and the returned instance is discarded.
                ApiDispatcher.getInstance();
                if (dataString != null && dataString.equals(UrlScheme.apiPrefix)) {
                    if (intent != null) {
                        Uri data = intent.getData();
                        if (data != null) {
                            ExternalRequest request = new ExternalRequest();
                            if (data.getScheme().equals(UrlScheme.scheme)) {
                                request.uri = intent.getDataString();
                                if (UrlScheme.apiPrefix.equals(request.uri)) {
                                    // A missing "gmid" extra yields -1, and the long is narrowed
                                    // to int.
                                    request.gmid = (int) intent.getLongExtra("gmid", -1L);
                                    request.gmaps = intent.getStringExtra("gmaps");
                                    RequestQueue.add(request);
                                }
                            }
                        }
                    }
                    // With "bring_to_foreground" set, pending requests are never processed here
                    // and the activity is always opened instead.
                    if (!intent.getBooleanExtra("bring_to_foreground", false)) {
                        if (RequestQueue.getInstance().hasPending()) {
                            if (!Natives.initialized()) {
                                openMainActivity();
                            } else {
                                // four passes over the pending requests
                                int i = 5;
                                // The pre-decrement gives i the values 4, 3, 2 and 1 before
                                // stopping at 0.
                                while (--i > 0) {
                                    RequestQueue.getInstance().processNext();
                                }
                            }
                        }
                    } else if (RequestQueue.getInstance().hasPending()) {
                        openMainActivity();
                    }
                }
            }
        }
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service context
     * rather than from an activity.
     */
    final void openMainActivity() {
        Intent mainActIntent = new Intent(this, App.class);
        mainActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActIntent.setAction("android.intent.action.MAIN");

        HeadUnitSupport.tagIntent(mainActIntent);

        startActivity(mainActIntent);
    }


    /**
     * Index 0 of getExternalFilesDirs is the primary external storage, so the loop starts at 1. It
     * returns the first secondary directory whose path, with "/" added, differs from dataDir, or
     * "" if none qualifies.
     */
    final String findExternalStoragePath() {
        int i, len;
        File[] files = getExternalFilesDirs(null);
        if (files != null) {
            for (i = 1, len = files.length; i < len; ++i) {
                File f = files[i];
                if (f == null)
                    continue;
                String p = f.getAbsolutePath();
                if (!(p + "/").equals(dataDir))
                    return p;
            }
        }
        return("");
    }

    /**
     * Callback and RequestQueue are set up before Natives.init. A negative init result shuts the
     * service down instead of marking it initialized.
     */
    void initNatives() {
        String libPath = Build.VERSION.SDK_INT > 8
                ? getApplication().getApplicationInfo().nativeLibraryDir + "/libArthur.so"
                : getApplication().getApplicationInfo().dataDir + "/lib/libArthur.so";
        Callback.create(this);
        RequestQueue.attach(this);
        // getExternalFilesDirs exists only from API 19, so older systems pass an empty path.
        String externalPath = Build.VERSION.SDK_INT > 18 ? findExternalStoragePath() : "";
        if (Natives.init(dataDir, externalPath, libPath) < 0) {
            shutdown();
        } else {
            nativeInitialized = true;
        }
    }

    void initNativeSession() {
        initNatives();
        FrameScheduler.createInstance(this);
    }

    void initContent() {
        unpackAssets();
        writeVersion();
    }

    /**
     * Removes version.bin and the asset folders an earlier unpack filled, so that no file of an
     * older version stays.
     */
    void cleanOldData() {
        new File(dataDir + "version.bin").delete();
        String[] folders = {"Langs", "Voices", "Maps", "Messages/Templates"};
        for (String folder : folders) {
            deleteTree(new File(dataDir + folder));
        }
    }

    /**
     * Children are deleted first, because File.delete fails on a non-empty directory. listFiles
     * returns null for plain files and missing paths, so those are simply deleted.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * The "" entry lists the asset root, whose files land directly in dataDir. A failed listing,
     * directory creation or single file copy is skipped silently, and the loop goes on with the
     * next one.
     */
    void unpackAssets() {
        AssetManager assets = getAssets();
        String[] folders = {"", "Langs", "Voices", "Maps", "Messages/Templates"};
        for (int i = 0; i < folders.length; i++) {
            String folder = folders[i];
            String[] names;
            try {
                names = assets.list(folder);
            } catch (IOException e) {
                continue;
            }
            if (folder.length() > 0 && names.length > 0) {
                File dir = new File(dataDir + folder);
                if (!dir.exists() && !dir.mkdirs()) {
                    continue;
                }
                folder = folder + "/";
            }
            for (String name : names) {
                File file = new File(dataDir + folder + name);
                byte[] buffer = new byte[4096];
                try (InputStream in = assets.open(folder + name);
                        FileOutputStream out = new FileOutputStream(file)) {
                    while (true) {
                        int read = in.read(buffer, 0, buffer.length);
                        // read returns -1 at end of stream, which ends the copy.
                        if (read <= 0) {
                            break;
                        }
                        out.write(buffer, 0, read);
                    }
                    out.flush();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Returns true when version.bin is missing or unreadable, or when its first line differs from
     * the current build stamp. For example, a saved "A" against a current "B" gives true.
     */
    final boolean isUpdateNeeded() {
        File f = new File(dataDir + "version.bin");
        if (f.exists()) {
            try {
                String currVersion = App.getBuildStamp(this);
                BufferedReader reader = new BufferedReader(new FileReader(f));
                String savedVersion = reader.readLine();
                reader.close();
                return !currVersion.equals(savedVersion);
            } catch(Exception e) {
            }
        }
        return(true);
    }

    void writeVersion() {
        try {
            FileOutputStream stream = new FileOutputStream(new File(dataDir + "version.bin"));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
            writer.write(App.getBuildStamp(this));
            // The trailing newline lets readLine in isUpdateNeeded return the stamp without a
            // terminator.
            writer.newLine();
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public final void showForegroundNotification() {

        Intent notIntent = new Intent(this, App.class);
        // CLEAR_TOP with SINGLE_TOP makes a tap reuse an existing App instance rather than
        // stacking a new one.
        notIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notIntent.setComponent(new ComponentName(this, App.class));

        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notIntent, 0);
        // startForeground requires a non-zero notification id.
        startForeground(43, new NotificationCompat.Builder(this)
                    .setContentTitle(getText(StringIds.notificationTitle))
                    .setContentText(getText(StringIds.notificationText))
                    .setSmallIcon(IconResIds.icon)
                    .setContentIntent(intent)
                    .setAutoCancel(false)
                    .build()
        );
    }


    /**
     * Foreground state is removed only once the natives were initialized. stopSelf then leads to
     * onDestroy.
     */
    public final void shutdown() {
        if (nativeInitialized)
            stopForeground(true);

        PluginServiceController.stop(this);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new UnpackTask(this, intent).execute();
        // START_NOT_STICKY keeps the system from restarting the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        HeadUnitSupport.sendExit();
        nativeInitialized = false;
        Natives.exit();
        Callback.destroy();

        super.onDestroy();
        // Ends the whole app process after teardown, so no state survives into a later start.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
