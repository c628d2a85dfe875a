/*
 * Shows the soft keyboard when the window gains focus and hides it when focus is lost, but only
 * while the app's input field exists and is shown.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.widget.RelativeLayout;

final class KeyboardAwareLayout extends RelativeLayout
{
    final App app;

    public KeyboardAwareLayout(App a, Context c)
    {
        super(c);
        app = a;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if ((app.inputField != null) && app.inputField.isShown())
            TextInputCallback.showKeyboard(hasFocus);
    }
}
