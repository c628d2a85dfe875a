package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface view which presents the frames of a native window and forwards
 * input events to it
 */
final class GameView extends SurfaceView implements SurfaceHolder.Callback,
        FrameCallback {

    private SurfaceHolder holder;

    /**
     * Set in surfaceCreated. prepareFrame, scheduleRender and surfaceChanged dereference it, so
     * none of them may run before the surface exists.
     */
    private FrameScheduler scheduler;

    /**
     * Focus is requested here so key events reach onKeyDown and onKeyUp without a touch first.
     */
    public GameView(Context c) {
        super(c);
        touch = new TouchDispatcher();
        holder = getHolder();
        holder.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    // Double buffering
    private Bitmap frameBuffer = null;

    @Override
    public final boolean prepareFrame() {
        // The bitmap is normally created by surfaceChanged. This path only covers a frame
        // requested before that.
        int width = getWidth(), height = getHeight();
        if (frameBuffer == null) // Defer bitmap allocation
            frameBuffer = Bitmap
                    .createBitmap(width, height, Bitmap.Config.RGB_565);
        // Safety checks
        if (scheduler.isPaused() || width == 0 || height == 0)
            return false;
        // Window resizing
        if (needsResize) {
            // The native window is resized and then invalidated, so the next paint uses the new
            // size.
            Natives.sizeChanged(windowHandle, width, height,
                    App.getDisplayDpi(this));
            Natives.invalidate(windowHandle);
        }
        // Reached only when not paused and the size is non-zero. A resize pending during a pause
        // is kept for the next valid frame.
        needsResize = false;
        return true;
    }

    // Native window handle
    private long windowHandle = 0;

    /**
     * Always returns false.
     */
    @Override
    public final boolean scheduleRender() {
        Canvas c = null;
        // Redraw only if the surface is valid to touch
        if (getHolder().getSurface().isValid()) {
            // Generate the bitmap if the scheduler allows it
            if (scheduler.tryPrepareFrame(windowHandle)) {
                // Draw on our bitmap
                scheduler.paintFrame(windowHandle, frameBuffer);
                // lockCanvas can return null. Unlocking happens only for a canvas that was
                // actually locked.
                try {
                    // Acquire the surface and put our bitmap there
                    c = holder.lockCanvas();
                    if (c != null)
                        c.drawBitmap(frameBuffer, 0, 0, null);
                } finally {
                    if (c != null) // Sometimes, c might be null
                        holder.unlockCanvasAndPost(c);
                }
            }
        }
        return false;
    }

    private boolean needsResize = false;

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, search and menu are forwarded as raw key codes. Printing keys are forwarded as
        // their Unicode character with the meta state. Other keys return false and stay with the
        // system.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_SEARCH:
        case KeyEvent.KEYCODE_MENU:
            break;
        default:
            if (!event.isPrintingKey())
                return false;
            keyCode = event.getUnicodeChar();
        }
        return Natives.key(windowHandle, keyCode, event.getMetaState(), true);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // There is no break here. DEL falls through to the shared forward path, carrying 0x08.
        case KeyEvent.KEYCODE_DEL:
            // Assimilate the DEL behavior with ASCII's backspace
            keyCode = 0x08;
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_SEARCH:
        case KeyEvent.KEYCODE_MENU:
            break;
        default:
            if (!event.isPrintingKey())
                return false;
            keyCode = event.getUnicodeChar();
        }
        return Natives.key(windowHandle, keyCode, event.getMetaState(), false);
    }

    private TouchDispatcher touch = null;

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Forward this event to the touch dispatcher
        return touch.dispatchTouch(windowHandle, event);
    }

    /**
     * Called after surfaceCreated with the final size. The bitmap always matches the surface. The
     * native resize waits for prepareFrame.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format,
            int width, int height) {
        // Reallocate the framebuffer for the new dimensions
        frameBuffer = Bitmap.createBitmap(width, height,
                Bitmap.Config.RGB_565);
        // Start or resume frame delivery
        if (!scheduler.isPaused())
            scheduler.resumeFrames(this);
        else
            scheduler.startFrames(this);
        needsResize = true; // Resize the native window on the next frame
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // Avoid sleep mode while we own the surface
        holder.setKeepScreenOn(true);
        scheduler = FrameScheduler.getInstance();
        // Create the window if we already don't have one
        if (windowHandle == 0)
            windowHandle = Natives.createWindow(0, holder.getSurfaceFrame()
                    .width(), holder.getSurfaceFrame().height(),
                    App.getDisplayDpi(this), 31);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Release the native window
        holder.setKeepScreenOn(false);
        // Frame delivery leaves the foreground before the window is destroyed.
        scheduler.enterBackground();
        Natives.destroyWindow(windowHandle);
        windowHandle = 0;
    }

}
