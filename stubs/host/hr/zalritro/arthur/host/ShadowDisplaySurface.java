package hr.zalritro.arthur.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's display behind a SurfaceView. Robolectric's holder has no Surface
 * and no Canvas; this one has a valid Surface and draws into a bitmap of the surface's size. As
 * on a device, the host creates, sizes and destroys the surface: create(width, height) and
 * destroy() tell the view's callbacks.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {

    private final DisplayHolder holder = new DisplayHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public DisplayHolder getFakeSurfaceHolder() {
        return holder;
    }

    public static class DisplayHolder extends FakeSurfaceHolder {
        private final Surface surface = new Surface(new SurfaceTexture(false));
        private final Rect frame = new Rect();
        private Bitmap screen;

        /** The surface appears with the given size. */
        public void create(int width, int height) {
            frame.set(0, 0, width, height);
            screen = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (SurfaceHolder.Callback callback : getCallbacks()) {
                callback.surfaceCreated(this);
            }
            emitSurfaceChanged(PixelFormat.RGB_565, width, height);
        }

        /** The surface goes away, as when the activity leaves the screen. */
        public void destroy() {
            for (SurfaceHolder.Callback callback : getCallbacks()) {
                callback.surfaceDestroyed(this);
            }
        }

        /** What was last posted to the display. */
        public Bitmap getScreen() {
            return screen;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return frame;
        }

        @Override
        public Canvas lockCanvas() {
            return new Canvas(screen);
        }
    }
}
