/*
 * Forwards the hardware back key to native code for the callback's display, reporting it as a
 * release (false) and consuming it; any other key returns false and is passed on.
 */
package hr.zalritro.arthur.common;

import android.view.KeyEvent;
import android.view.View;

final class BackKeyListener implements View.OnKeyListener
{
    final TextInputCallback callback;

    BackKeyListener(TextInputCallback c)
    {
        callback = c;
    }

    public final boolean onKey(View v, int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Natives.key(callback._displayID, keyCode, event.getMetaState(), false);
            return true;
        }

        return false;
    }
}
