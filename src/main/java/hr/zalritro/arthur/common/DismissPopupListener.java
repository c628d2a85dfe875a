/*
 * On a click, stores 2 in the popup's mSelected field, then dismisses the dialog the listener was
 * built with.
 */
package hr.zalritro.arthur.common;

import android.app.Dialog;
import android.view.View;

final class DismissPopupListener implements View.OnClickListener
{
    final NativePopup popup;
    final Dialog      dialog;

    DismissPopupListener(NativePopup n, Dialog d)
    {
        popup  = n;
        dialog = d;
    }

    public final void onClick(View v)
    {
        popup.mSelected = 2;
        dialog.dismiss();
    }
}
