/*
 * Runs a dedicated thread that owns an offscreen EGL context with a 1x1 pbuffer, creates a
 * SurfaceTexture on it and forwards each new frame to registered FrameSink instances. The public
 * OffscreenDirector methods delegate to RenderLoop. The constructor starts the thread at once, and
 * the getters block in waitForInit until the texture exists or its creation has failed. Frame
 * arrival is signalled through onFrameAvailable, which sets a flag under the loop's monitor and
 * wakes run. Listeners sit in a copy-on-write set that also serves as their lock, and stop ends
 * the loop, notifies sinks through onRelease and destroys the EGL objects.
 */
package com.ralvaza.mobilevid;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import app.gl.GlException;

/**
 *
 * Provides an external OES texture from a hidden GLES context to subscribed frame sinks.
 *
 * A 1x1 pbuffer surface acts as the source. Each time a frame arrives we pull out the OES texture, complete with
 * matrix and timestamp, and call any subscribers. They can use this as any other GLES texture. We refer to these
 * as subbed surfaces.
 *
 */

public class OffscreenDirector {
    public static final String TAG = "GLOffscreenDirector";
    public Thread thread;
    public RenderLoop loop;

    public OffscreenDirector () {
        loop = new RenderLoop();
        thread = new Thread(loop);
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.setName(TAG);
        thread.start();
    }

    public void addListener(FrameSink s){
        loop.addListener(s);
    }
    public SurfaceTexture getSurfaceTexture() throws GlException{
        return loop.getSurfaceTexture();
    }
    public EGLContext getEglContext() throws GlException {
        return loop.getEglContext();
    }
    public android.opengl.EGLContext getGlContext() throws GlException {
        return loop.getGlContext();
    }
    public void removeListener (FrameSink s){
        loop.removeListener(s);
    }

    public void setSourceSize(int w, int h){
        loop.setSourceSize(w,h);
    }

    /**
     * Clearing running alone would not wake a loop parked in wait(), so the interrupt is needed.
     * join then returns only after run has fired onRelease and destroyed the EGL context. An
     * interrupt of the calling thread during join is swallowed.
     */
    public void stop(){
        loop.stopRunning();
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
        }
    }


    public static class RenderLoop implements Runnable, SurfaceTexture.OnFrameAvailableListener {

        /**
         * Doubles as the lock for adding, removing and iterating sinks, so a sink is never added
         * or removed in the middle of a dispatch pass.
         */
        public Set<FrameSink> listeners;
        public TextureSurface textureHelper;
        public boolean running;
        /**
         * Set from onFrameAvailable and cleared in run after updateTexImage; run sleeps while it
         * is false.
         */
        public boolean frameAvailable;
        /**
         * Asks run to resize the texture and send onSizeChanged on the next frame.
         */
        public boolean sizeChanged;
        public int sourceWidth;
        public int sourceHeight;
        public SurfaceTexture surfaceTexture;
        /**
         * Set when texture creation fails, so waitForInit throws it instead of waiting forever.
         */
        public GlException initError;
        public EGLContext eglContext;
        public android.opengl.EGLContext glContext;
        /**
         * Cleared under the listeners lock once the loop has ended, so an addListener made after
         * onRelease has gone out is ignored.
         */
        public boolean accepting;

        public RenderLoop(){
            textureHelper = new TextureSurface(TAG);
            listeners = new CopyOnWriteArraySet<>();
            running = true;
            initError = null;
            surfaceTexture = null;
            accepting = true;
        }

        /**
         * Also raises sizeChanged, so on the next frame every sink, the new one included, is sent
         * onSizeChanged with the current texture size.
         */
        public void addListener(FrameSink s) {
            synchronized (listeners){
                if (accepting) {
                    listeners.add(s);
                    Log.d(TAG, "Add sub " + s);
                }
            }
            synchronized (this){
                sizeChanged = true;
            }
        }

        public android.opengl.EGLContext getGlContext() throws GlException {
            waitForInit();
            return glContext;
        }

        public EGLContext getEglContext() throws GlException {
            waitForInit();
            return eglContext;
        }

        public SurfaceTexture getSurfaceTexture() throws GlException {
            waitForInit();
            return surfaceTexture;
        }

        public void removeListener(FrameSink s) {
            Log.d(TAG, "Remove sub " + s);
            synchronized (listeners){
                listeners.remove(s);
            }
        }

        public void stopRunning (){
            synchronized (this){
                running = false;
            }
        }

        /**
         * Only a changed size raises sizeChanged; repeating 1920x1080 logs but does nothing more.
         * Zero is accepted and negative values throw.
         */
        public void setSourceSize (int w, int h){
            if (w < 0 || h < 0)
                throw new IllegalArgumentException("W/H cannot be negative");
            synchronized (this){
                Log.i(TAG, "Source size "+w+"  " +h);
                if (w != sourceWidth || h != sourceHeight){
                    sourceWidth = w;
                    sourceHeight = h;
                    sizeChanged = true;
                }
            }
        }

        /**
         * Returns once run has either published surfaceTexture or recorded initError, each
         * followed by notifyAll. An interrupt while waiting becomes a GlException.
         */
        public final void waitForInit() throws GlException {
            synchronized (this) {
                while (surfaceTexture == null && initError == null) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        throw new GlException("Interrupted while waiting for GL initialization");
                    }
                }

                if (initError != null) {
                    throw initError;
                }
            }
        }

        /**
         * Called by the SurfaceTexture when the producer queues a frame; notifyAll wakes the loop
         * in run, which does the actual updateTexImage on its own thread.
         */
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            synchronized (this) {
                frameAvailable = true;
                notifyAll();
            }
        }

        @Override
        public void run() {

            int textureId = 0;
            float[] transformMatrix = new float[16];

            // Create an offscreen GL context backed by a 1x1 pbuffer surface
            EGLDisplay eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] eglVersion = new int[2];
            EGL14.eglInitialize(eglDisplay, eglVersion, 0 , eglVersion, 1);


            int attribs[] = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE
            };
            int[] num_config = new int[1];
            EGLConfig egl_config[] = new EGLConfig[1];
            EGL14.eglChooseConfig(eglDisplay, attribs, 0, egl_config, 0, egl_config.length, num_config, 0);

            int context_attrib_list[] = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            glContext = EGL14.eglCreateContext(eglDisplay, egl_config[0], EGL14.EGL_NO_CONTEXT, context_attrib_list, 0);


            int surfaceAttribs[] = {
                    EGL14.EGL_WIDTH, 1,
                    EGL14.EGL_HEIGHT, 1,
                    EGL14.EGL_NONE
            };
            EGLSurface surface = EGL14.eglCreatePbufferSurface(eglDisplay, egl_config[0], surfaceAttribs, 0);

            // The context must be current on this thread before the texture helper creates GL
            // textures, and updateTexImage later runs on this same thread.
            EGL14.eglMakeCurrent(eglDisplay, surface, surface, glContext);
            // A javax EGL10 handle for the same context made current above, for callers that use
            // that API instead of EGL14.
            eglContext = ((EGL10)EGLContext.getEGL()).eglGetCurrentContext();


            try {
                frameAvailable = false;
                // Publishing surfaceTexture and notifying under the monitor releases callers
                // blocked in waitForInit.
                synchronized (this) {
                    surfaceTexture = textureHelper.createSurfaceTexture(0,0);
                    textureId = textureHelper.getTextureId();
                    surfaceTexture.setOnFrameAvailableListener(this);
                    notifyAll();
                }
            } catch (GlException ex) {
                Log.e(TAG, "Unable to create texture!", ex);
                synchronized (this) {
                    initError = ex;
                    notifyAll();
                    // With running false the loop below exits at once and cleanup still runs;
                    // surfaceTexture stays null, so the texture release is skipped.
                    running = false;
                }
            }

            // Each pass waits for a frame, lets sinks prepare with onPreFrame, latches the new
            // image and any new size, then hands the texture to every sink with the same matrix
            // and timestamp.
            while (true) {
                synchronized (this){
                    if (!running)
                        break;
                    if (!frameAvailable) {
                        try {
                            // stopRunning does not notify, so stop relies on the interrupt to wake
                            // this wait; continue re-checks running either way.
                            wait();
                        } catch (InterruptedException ex) {
                            // Re-check the running flag
                        }
                        continue;
                    }
                }

                synchronized (listeners){
                    for (FrameSink l : listeners){
                        l.onPreFrame();
                    }
                }

                // This local shadows the field, so every sink in this pass sees the resize while
                // the field is already cleared for later requests.
                boolean sizeChanged = false;
                synchronized (this) {
                    if (this.sizeChanged) {
                        // Sinks are later given the width and height textureHelper reports after
                        // this call, not sourceWidth and sourceHeight directly.
                        textureHelper.setSize(sourceWidth, sourceHeight);
                        sizeChanged = true;
                        this.sizeChanged = false;
                    }
                    surfaceTexture.updateTexImage();
                    frameAvailable = false;
                }

                surfaceTexture.getTransformMatrix(transformMatrix);
                long timestamp = surfaceTexture.getTimestamp();

                synchronized (listeners){
                    for (FrameSink l : listeners) {
                        if (sizeChanged) {
                            Log.d(TAG, "Fire new size " +textureHelper.getWidth() + " " + textureHelper.getHeight());
                            l.onSizeChanged(textureHelper.getWidth(), textureHelper.getHeight());
                        }
                        l.onFrame(textureId, timestamp, transformMatrix);
                    }
                }
            }

            // onRelease goes out while the context is still alive, so sinks can free resources
            // tied to it. Clearing accepting under the same lock keeps late sinks from being
            // added.
            synchronized (listeners){
                accepting = false;
                for (FrameSink l : listeners) {
                    l.onRelease();
                }

            }

            // Skipped when initialization failed and no texture was created.
            if (surfaceTexture != null){
                textureHelper.release();
                surfaceTexture = null;
                GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
            }

            // The surface is destroyed and the context unbound before the context itself is
            // destroyed and the display terminated.
            EGL14.eglDestroySurface(eglDisplay, surface);
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(eglDisplay, glContext);
            EGL14.eglTerminate(eglDisplay);


        }


    }
}
