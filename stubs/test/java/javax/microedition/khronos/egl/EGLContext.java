/*
 * Test-host stand-in for javax.microedition.khronos.egl.EGLContext (see EGL): getEGL gives an EGL10
 * whose current context is one shared object, as the EGL14 context that Robolectric hands out.
 */
package javax.microedition.khronos.egl;

public abstract class EGLContext {
    public static final EGLContext CURRENT = new EGLContext() {
    };

    public static final EGL10 EGL_INSTANCE = new EGL10() {
        @Override
        public EGLContext eglGetCurrentContext() {
            // This always gives CURRENT, even when no context is current, where EGL10 gives
            // EGL_NO_CONTEXT.
            return CURRENT;
        }
    };

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }
}
