/*
 * Handles an editor action by hiding the keyboard and recording in the callback whether the action
 * finishes input.
 */
package hr.zalritro.arthur.common;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class InputEditorActionListener implements TextView.OnEditorActionListener
{
    final TextInputCallback callback;

    InputEditorActionListener(TextInputCallback c)
    {
        callback = c;
    }

    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        TextInputCallback.showKeyboard(false);

        // An unspecified action, or the one matching the callback's return key after
        // cvtReturnType, sets _done; any other clears it. Returning true consumes the action.
        if ((actionId == EditorInfo.IME_ACTION_UNSPECIFIED) ||
            (actionId == TextInputCallback.cvtReturnType(callback._returnKey)))
            callback._done = true;
        else
            callback._done = false;

        return true;
    }
}
