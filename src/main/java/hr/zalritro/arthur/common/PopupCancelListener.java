/*
 * Click listener that records selection 0 on its popup and then dismisses the dialog.
 */
package hr.zalritro.arthur.common;

import android.app.Dialog;
import android.view.View;

final class PopupCancelListener implements View.OnClickListener {
    final NativePopup popup;
    final Dialog dialog;

    PopupCancelListener(NativePopup popup, Dialog dialog) {
        this.popup = popup;
        this.dialog = dialog;
    }


    @Override
    public final void onClick(View v) {
        // The choice is stored before dismiss, so it is already in place when the dialog closes.
        popup.mSelected = 0;
        dialog.dismiss();
    }
}
