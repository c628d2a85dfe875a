/*
 * Lets the activity take any orientation again, then starts the plugin services through
 * PluginServiceController.
 */
package hr.zalritro.arthur.common;

import android.content.pm.ActivityInfo;

final class UnlockOrientationTask implements Runnable
{
    final FrameScheduler scheduler;
    final App       app;

    UnlockOrientationTask(FrameScheduler s, App a)
    {
        scheduler = s;
        app       = a;
    }

    public void run()
    {
        app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        PluginServiceController.start(app);
    }
}
