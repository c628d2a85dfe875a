package hr.zalritro.arthur.common;

final class ScreenDestroyTask implements Runnable
{
    final GameSurfaceView owner;
    final long            screenId;

    ScreenDestroyTask(GameSurfaceView v, long s)
    {
        owner    = v;
        screenId = s;
    }

    public final void run()
    {
        // Resources are cleared even for the screen AppClass keeps.
        Natives.clearResources(screenId);

        // The screen kept by AppClass is reused later, so it is not destroyed.

        if (screenId != AppClass.getInstance().getSavedScreenId())
            Natives.destroyWindow(screenId);
    }
}
