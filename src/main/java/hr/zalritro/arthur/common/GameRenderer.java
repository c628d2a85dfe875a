/*
 * Renderer that paints the owning view's native screen and keeps the frame loop going.
 * onSurfaceChanged creates or reuses the native window under the view's glLock and starts or
 * reschedules frames. Once onDrawFrame takes the lock, it clears the buffer while a resize is
 * pending or no screen exists; otherwise it paints and queues the next frame.
 */
package hr.zalritro.arthur.common;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class GameRenderer implements GLSurfaceView.Renderer
{
    final  GameSurfaceView owner;
    /**
     * Last surface size passed to onSurfaceChanged.
     */
    private int           width;
    private int           height;

    GameRenderer(GameSurfaceView v)
    {
        owner = v;
    }

    public final void onDrawFrame(GL10 gl)
    {
        // Waits up to one second for the lock; on timeout nothing is drawn and no next frame is
        // queued from here.
        if (owner.tryLockFrame())
        {
            if ((owner.pendingResizes > 0) || (owner.screenId == 0))
            {
                // No screen to paint yet, or a resize is pending: just clear.
                try
                {
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                }
                catch (Exception e) { }

                // Returns without scheduling, so the frame loop continues from scheduleRender's
                // own fallback.
                owner.unlockFrame();
                return;
            }

            owner.frameScheduler.paintFrame(owner.screenId, null);
            owner.unlockFrame();

            // Schedule the next frame so that frames stay about 16 ms apart.
            long remainingMillis = 16 - (System.currentTimeMillis() - owner.lastFrameTime);
            // Example: lastFrameTime 10 ms ago gives 6; 20 ms ago gives -4, which is clamped to 0.
            if (remainingMillis < 0)
                remainingMillis = 0;
            owner.frameScheduler.scheduleFrame(owner, remainingMillis);
        }
    }

    public final void onSurfaceChanged(GL10 gl, int w, int h)
    {
        // Held for the whole method so prepareFrame and drawing can't use the screen while it is
        // created or its resources rebuilt.
        owner.glLock.lock();

        if (owner.screenId == 0)
        {
            // Reuse the screen kept by AppClass, if there is one.

            long oldScreen = AppClass.getInstance().getSavedScreenId();
            if (oldScreen != 0)
                owner.screenId = oldScreen;

            if (owner.screenId == 0)
            {
                // A new window is saved in AppClass so a later surface can reuse it instead of
                // creating another.
                owner.screenId = Natives.createWindow(1, w, h, App.getDisplayDpi(owner), 31);
                Natives.createResources(owner.screenId, App.getDisplayDpi(owner));
                AppClass.getInstance().setSavedScreenId(owner.screenId);
            }
            else
            {
                Natives.clearResources(owner.screenId);
                Natives.createResources(owner.screenId, App.getDisplayDpi(owner));
                // A reused screen may have another size, so the count makes prepareFrame send
                // sizeChanged before painting resumes.
                owner.pendingResizes++;
            }

            width         = w;
            height        = h;
            owner.frameScheduler.startFrames(owner);
            owner.lastFrameTime  = System.currentTimeMillis();
        }
        else
        {
            width           = w;
            height          = h;
            // The existing screen gets new resources now; prepareFrame applies the size on the
            // next frame.
            owner.pendingResizes++;

            owner.frameScheduler.cancelFrame();
            Natives.clearResources(owner.screenId);
            Natives.createResources(owner.screenId, App.getDisplayDpi(owner));

            // A paused scheduler needs startFrames to leave background; otherwise one immediate
            // frame is enough.
            if (owner.frameScheduler.isPaused())
                owner.frameScheduler.startFrames(owner);
            else
                owner.frameScheduler.scheduleFrame(owner, 0);
        }

        owner.glLock.unlock();
    }

    public final void onSurfaceCreated(GL10 gl, EGLConfig config) { }
}
