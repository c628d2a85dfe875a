/*
 * On any dialog click, passes the stored URI to the activity's openInApp, then finishes the
 * activity.
 */
package hr.zalritro.arthur.common;

import android.content.DialogInterface;
import android.net.Uri;

final class OpenUriClickListener implements DialogInterface.OnClickListener
{
    final SharedLocationActivity activity;
    final Uri                    uri;

    OpenUriClickListener(SharedLocationActivity a, Uri u)
    {
        activity = a;
        uri      = u;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        activity.openInApp(uri);
        activity.finish();
    }
}
