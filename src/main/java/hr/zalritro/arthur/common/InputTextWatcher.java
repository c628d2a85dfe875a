/*
 * After every edit, copies the field's full content into the callback's _text; the before and on
 * change hooks do nothing.
 */
package hr.zalritro.arthur.common;

import android.text.Editable;
import android.text.TextWatcher;

final class InputTextWatcher implements TextWatcher
{
    final TextInputCallback callback;

    InputTextWatcher(TextInputCallback c)
    {
        callback = c;
    }

    public final void afterTextChanged(Editable s)
    {
        callback._text = s.toString();
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    public final void onTextChanged(CharSequence s, int start, int before, int count)   {}
}
