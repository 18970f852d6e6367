package com.google.android.gles_jni;

/**
 * Stand-in for the GPU's GL binding under Robolectric (test class path only, ahead of
 * android-all): the real class loads native code the host lacks. Nothing calls into it; the
 * EGL context objects only create one.
 */
public class GLImpl {
}
