/*
 * GL view that links the native screen to the frame scheduler and to input. As a FrameCallback,
 * prepareFrame takes glLock and applies one pending resize, while scheduleRender releases the
 * lock, asks native code for a frame and requests a render; GameRenderer then paints on the GL
 * thread. Keys and touches go to native code with the current screenId. Pausing or losing the
 * surface moves the scheduler to background, and a destroyed surface's screen is released on the
 * GL thread.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class GameSurfaceView extends GLSurfaceView implements FrameCallback
{
    /**
     * Native window handle; 0 means none yet, set by onSurfaceChanged and reset by
     * surfaceDestroyed.
     */
    long                      screenId;
    long                      lastFrameTime        = 0;
    /**
     * Resizes not yet sent to native code; while positive, the renderer clears instead of
     * painting.
     */
    int                       pendingResizes       = 0;
    /**
     * Held from prepareFrame until scheduleRender, and during onSurfaceChanged and drawing, so
     * native screen calls on the two threads don't overlap.
     */
    ReentrantLock             glLock               = new ReentrantLock();
    private TouchDispatcher   touchHandler         = new TouchDispatcher();
    final FrameScheduler frameScheduler = FrameScheduler.getInstance();

    public GameSurfaceView(Context context)
    {
        super(context);

        // GLES 2 with an RGBA8888 surface, 16-bit depth and 8-bit stencil.
        setEGLContextClientVersion(2);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        setRenderer(new GameRenderer(this));
        // Draws only when requestRender is called, which scheduleRender does once native code has
        // a frame ready.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        // Focus lets the key callbacks below receive hardware keys.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * Returns false after one second without the lock, or when interrupted; the interrupt is
     * swallowed.
     */
    final boolean tryLockFrame()
    {
        boolean done = false;

        try
        {
            done = glLock.tryLock(1000, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
        }

        return done;
    }

    final void unlockFrame()
    {
        // Unlocks only if this thread holds the lock, so a call without it does nothing instead of
        // throwing IllegalMonitorStateException.
        if (glLock.isHeldByCurrentThread())
            glLock.unlock();
    }

    public final boolean prepareFrame()
    {
        boolean result = false;
        int     w      = getWidth();
        int     h      = getHeight();

        // A view that isn't laid out reports 0, and the frame is skipped.
        if ((w != 0) && (h != 0))
        {
            lastFrameTime = System.currentTimeMillis();

            // On success the lock stays held after return; scheduleRender releases it.
            if (tryLockFrame())
            {
                if (pendingResizes > 0)
                {
                    Natives.sizeChanged(screenId, w, h, App.getDisplayDpi(this));
                    Natives.invalidate(screenId);
                    // One resize is applied per frame, so two queued surface changes take two
                    // frames before painting resumes.
                    pendingResizes--;
                }

                result = true;
            }
        }

        return result;
    }

    public final boolean scheduleRender()
    {
        boolean ready = false;

        unlockFrame();

        // Renders only when a screen exists, native code prepared a frame and no resize remains;
        // otherwise runFrame reschedules.
        if ((screenId != 0) && frameScheduler.tryPrepareFrame(screenId) && (pendingResizes <= 0))
        {
            requestRender();
            ready = true;
        }

        return ready;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back, menu and search pass their key codes, and printing keys pass their Unicode
        // character; other keys return false so the framework handles them.
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_SEARCH:
            break;
        default:
            if (event.isPrintingKey())
                keyCode = event.getUnicodeChar();
            else
                return false;
        }

        return Natives.key(screenId, keyCode, event.getMetaState(), true);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean result = false;

        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_SEARCH:
            break;
        case KeyEvent.KEYCODE_DEL:
            // Delete is sent as a backspace character, and only on release; it isn't a printing
            // key, so onKeyDown drops it.
            keyCode = '\b';
            break;
        default:
            if (event.isPrintingKey())
                keyCode = event.getUnicodeChar();
            else
                return result;
        }

        result = Natives.key(screenId, keyCode, event.getMetaState(), false);

        return result;
    }

    @Override
    public final void onPause()
    {
        // The scheduler enters background before the GL thread pauses.
        frameScheduler.enterBackground();
        super.onPause();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        return touchHandler.dispatchTouch(screenId, event);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder)
    {
        super.surfaceCreated(holder);
        // The screen stays on while the surface exists; surfaceDestroyed turns this off again.
        holder.setKeepScreenOn(true);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder)
    {
        frameScheduler.enterBackground();

        // screenId is cleared first so frames and input stop using it; the old handle is released
        // on the GL thread, queued before super tears the surface down.
        long screen = screenId;
        screenId = 0;

        if (screen != 0)
            queueEvent(new ScreenDestroyTask(this, screen));

        super.surfaceDestroyed(holder);
        holder.setKeepScreenOn(false);
    }
}
