/*
 * Finishes the given SharedLocationActivity when any dialog button is clicked, whatever index is
 * passed.
 */
package hr.zalritro.arthur.common;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener
{
    final SharedLocationActivity activity;

    FinishOnClickListener(SharedLocationActivity a)
    {
        activity = a;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
