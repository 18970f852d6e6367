package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the GPU's EGL under Robolectric (test class path only, ahead of android-all, whose
 * EGL is native and never instrumented). One display with one config; contexts and surfaces are
 * plain handles; the context made current is remembered per thread so eglGetCurrentContext
 * answers it. Drawing itself goes to the GLES20 shadow (ShadowGpu).
 */
public class EGLImpl implements EGL10 {

    private final EGLDisplay display = new EGLDisplay() { };
    private final ThreadLocal<EGLContext> current = new ThreadLocal<>();
    private final ThreadLocal<EGLSurface> currentSurface = new ThreadLocal<>();

    public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        // Ignores the requested attributes and always offers one config; EGL returns only configs
        // that match them.
        if (configs != null && size > 0) configs[0] = new EGLConfig() { };
        if (count != null) count[0] = 1;
        return true;
    }

    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object pixmap) { return true; }

    public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) {
        return new EGLContext() {
            // Returns null here, while Android's EGL contexts hand back a GL object.
            @Override public GL getGL() { return null; }
        };
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attribs) { return new EGLSurface() { }; }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object pixmap, int[] attribs) { return new EGLSurface() { }; }

    public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attribs) { return new EGLSurface() { }; }

    public boolean eglDestroyContext(EGLDisplay d, EGLContext context) {
        if (context == current.get()) current.remove();
        return true;
    }

    public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return true; }

    /**
     * Returns true without writing value, unlike EGL, which fills in the attribute.
     */
    public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) { return true; }

    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] count) {
        return eglChooseConfig(d, null, configs, size, count);
    }

    public EGLContext eglGetCurrentContext() {
        EGLContext c = current.get();
        return c != null ? c : EGL_NO_CONTEXT;
    }

    public EGLDisplay eglGetCurrentDisplay() { return current.get() != null ? display : EGL_NO_DISPLAY; }

    public EGLSurface eglGetCurrentSurface(int readdraw) {
        EGLSurface s = currentSurface.get();
        return s != null ? s : EGL_NO_SURFACE;
    }

    public EGLDisplay eglGetDisplay(Object nativeDisplay) { return display; }

    /**
     * Always reports success, unlike EGL, which returns the error code of the last failing call.
     */
    public int eglGetError() { return EGL_SUCCESS; }

    public boolean eglInitialize(EGLDisplay d, int[] version) {
        if (version != null && version.length > 1) { version[0] = 1; version[1] = 4; }
        return true;
    }

    public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
        if (context == null || context == EGL_NO_CONTEXT) {
            current.remove();
            currentSurface.remove();
        } else {
            current.set(context);
            currentSurface.set(draw);
        }
        return true;
    }

    public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) { return true; }

    public String eglQueryString(EGLDisplay d, int name) { return ""; }

    public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) { return true; }

    public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return true; }

    public boolean eglTerminate(EGLDisplay d) { return true; }

    public boolean eglReleaseThread() { return true; }

    public boolean eglWaitGL() { return true; }

    public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
