package hr.zalritro.arthur.host;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GL thread of a GLSurfaceView, on the display stand-in: the device's GPU is not
 * here (a GPU is not rebuilt) and nothing is drawn. It keeps the renderer from setRenderer and
 * calls it, on the calling thread, as the GL thread would: onSurfaceCreated and onSurfaceChanged
 * when the surface comes or changes, onDrawFrame on requestRender, and the runnables of
 * queueEvent. The GL it hands the renderer comes from a context of the EGL stand-in.
 */
@Implements(GLSurfaceView.class)
public class ShadowGlThread extends ShadowDisplaySurface {

    private final GL10 gl = (GL10) ((EGL10) EGLContext.getEGL()).eglCreateContext(null, null, null, null).getGL();
    private GLSurfaceView.Renderer renderer;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
        renderer.onDrawFrame(gl);
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        event.run();
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        renderer.onSurfaceCreated(gl, null);
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        renderer.onSurfaceChanged(gl, width, height);
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }
}
