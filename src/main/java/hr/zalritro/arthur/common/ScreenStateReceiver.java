package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hides the render view while the screen is off and shows it once the user is back.
 */
final class ScreenStateReceiver extends BroadcastReceiver
{
    final App app;

    ScreenStateReceiver(App a)
    {
        app = a;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            app.hideRenderView();
        else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
            app.showRenderView();
    }
}
