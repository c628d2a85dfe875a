package hr.zalritro.arthur.common;

import android.content.Context;
import android.widget.EditText;

/**
 * The hidden field in App that takes keyboard input for TextInputCallback.
 */
final class InputEditText extends EditText
{
    InputEditText(Context context)
    {
        super(context);
    }
}
