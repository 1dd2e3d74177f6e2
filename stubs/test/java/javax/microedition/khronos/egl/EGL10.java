/*
 * Test-host stand-in for javax.microedition.khronos.egl.EGL10 (see EGL): only the call the app
 * makes, eglGetCurrentContext.
 */
package javax.microedition.khronos.egl;

public interface EGL10 extends EGL {
    EGLContext eglGetCurrentContext();
}
