package com.google.android.gles_jni;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for an EGL context of the device, whose GL library is not here: its GL10 takes every
 * call and does nothing (calls that answer give 0, false or null). It comes before the
 * platform's class on the test classpath.
 */
public class EGLContextImpl extends EGLContext {

    private final GL gl = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                    ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null);
    long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    @Override
    public GL getGL() {
        return gl;
    }
}
