package hr.zalritro.arthur.common;

import android.content.Context;

/**
 * An engine answer on its way to the API thread.
 */
final class ApiRequestData
{
    final Context context;
    final long    handle;
    final String  params;

    ApiRequestData(Context c, long h, String p)
    {
        context = c;
        handle  = h;
        params  = p;
    }
}
