/*
 * Shows a dialog with a title, a message and up to three buttons, each wired to a listener that
 * receives this object and the dialog, and exposes a selection value through done().
 */
package hr.zalritro.arthur.common;

import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NativePopup {
    /**
     * Starts at -1 and is package-visible, so classes in this package can change it.
     */
    int mSelected = -1;

    public void show(String title, String message, String b1, String b2, String b3)
    {
        App app = App.getInstance();
        final Dialog dialog = new Dialog(app);
        dialog.setTitle(title);

        LinearLayout group = new LinearLayout(app);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setPadding(5, 5, 5, 5);

        TextView text = new TextView(app);
        text.setText(message);
        text.setPadding(10, 0, 10, 20);
        group.addView(text);

        // Buttons are nested: b2 appears only when b1 does, and b3 only when b2 does. An empty b1
        // therefore gives a dialog with no buttons.
        if (b1 != null && b1.length() > 0) {
            Button bb1 = new Button(app);
            bb1.setText(b1);
			bb1.setOnClickListener(new PopupCancelListener(this, dialog));
            group.addView(bb1);
            if (b2 != null && b2.length() > 0) {
                Button bb2 = new Button(app);
                bb2.setText(b2);
			    bb2.setOnClickListener(new PopupConfirmListener(this, dialog));
                group.addView(bb2);
                if (b3 != null && b3.length() > 0) {
                    Button bb3 = new Button(app);
                    bb3.setText(b3);
			        bb3.setOnClickListener(new DismissPopupListener(this, dialog));
                    group.addView(bb3);
                }
            }
        }

        dialog.setContentView(group);
        dialog.show();
    }

    /**
     * Adds one to mSelected, so the result is 0 while the field still holds -1.
     */
    public int done()  {
        return this.mSelected + 1;
    }
}
