/*
 * Test-host stand-in for javax.microedition.khronos.egl.EGL: Android's EGL10 classes load outside
 * Robolectric's sandbox and their native set-up cannot run on this JVM. Comes before android-all on
 * the test class path.
 */
package javax.microedition.khronos.egl;

public interface EGL {
}
