/*
 * Draws a video texture to a GLSurfaceView, letterboxed to keep the source aspect ratio and
 * optionally zoomed, panned and rotated. Given a frame listener it owns a SurfaceTexture:
 * onSurfaceCreated builds the program and texture and hands the SurfaceTexture out through
 * onTexture, markFrameDirty flags a new frame, and onDrawFrame latches it with updateTexImage.
 * Without a listener it is headless and draws whatever texture ID and matrix updateFrame last
 * supplied. Size, zoom, offset and rotation setters recompute transformMatrix through
 * updateMatrix, and state shared with the GL thread is guarded by the renderer's own monitor.
 */
package com.ralvaza.mobilevid;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.gl.GlException;
import app.gl.IdentityMatrix;
import app.gl.TexturedRectProgram;

public class VideoRenderer implements GLSurfaceView.Renderer {
    public static final String TAG = "GLVidRenderer";
    public int surfaceHeight;
    public int surfaceWidth;
    public TexturedRectProgram program;
    public int sourceHeight;
    public int sourceWidth;
    public float[] textureMatrix;
    public float[] transformMatrix;
    public boolean flip;
    public TextureSurface textureHelper;
    public int textureId;
    public float zoom;
    public int offsetX, offsetY;
    public float rotation;
    public RendererCallbacks callbacks;
    /**
     * Asks onDrawFrame to resize the owned texture on the GL thread; never set when headless.
     */
    public boolean sourceChanged;
    /**
     * Set by markFrameDirty and cleared once onDrawFrame has latched the frame.
     */
    public boolean frameDirty;
    /**
     * True when no frame listener was given; no TextureSurface is created then, and textures come
     * only from updateFrame.
     */
    public boolean headless;
    public SurfaceTexture.OnFrameAvailableListener frameListener;

    public interface RendererCallbacks {
        void onReady ();
        void onTexture (SurfaceTexture tex);
        void onError (String message);

    }

    public VideoRenderer(RendererCallbacks callbacks, SurfaceTexture.OnFrameAvailableListener frameCallback) {

        surfaceWidth = 0;
        surfaceHeight = 0;
        sourceWidth = 0;
        sourceHeight = 0;
        textureMatrix = new float[16];
        transformMatrix = IdentityMatrix.identityMatrix;

        if (frameCallback == null) {
            headless = true;
            frameListener = null;
        } else {
            headless = false;
            frameListener = frameCallback;
            textureHelper = new TextureSurface(TAG);
        }


        this.callbacks = callbacks;
        flip = false;
        textureId = 0;
        zoom = 1.0f;
        offsetX = 0;
        offsetY = 0;
        sourceChanged = false;
        frameDirty = false;
    }

    public void clearTexture(){
        synchronized (this) {
            textureId = 0;
        }
    }

    /**
     * Copies the matrix rather than keeping the caller's array, so the producer may reuse its
     * array for the next frame.
     */
    public void updateFrame(int texId, long timestamp, float[] texMatrix){
        synchronized (this) {
            textureId = texId;
            System.arraycopy(texMatrix, 0, textureMatrix, 0, textureMatrix.length);
        }
    }

    /**
     * Reads the current GL surface, so it needs the context current on the calling thread.
     * glReadPixels yields RGBA bytes bottom row first; each pixel is repacked as ARGB, so bytes
     * 255,0,0,128 become 0x80FF0000, and setPixels starts at the last row with a negative stride
     * so the bitmap comes out top row first.
     */
    public Bitmap captureBitmap (){
        byte[] pixelData = new byte[surfaceWidth*surfaceHeight*4];
        ByteBuffer buffer = ByteBuffer.wrap(pixelData);
        GLES20.glReadPixels(0,0,surfaceWidth,surfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

        Bitmap bitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
        int[] intData = new int[surfaceWidth*surfaceHeight];

        for (int i = 0; i < intData.length; ++i){
            intData[i] = (((int)pixelData[i*4]&255) << 16) |
                    (((int)pixelData[i*4+1]&255) << 8) |
                    ((int)pixelData[i*4+2]&255) |
                    (((int)pixelData[i*4+3]&255) << 24);
        }

        bitmap.setPixels(intData, (surfaceWidth*surfaceHeight)-surfaceWidth,
                -surfaceWidth, 0, 0, surfaceWidth, surfaceHeight);
        return bitmap;

    }

    public void markFrameDirty(){
        synchronized (this) {
            this.frameDirty = true;
        }
    }

    /**
     * Deletes the old texture and releases the helper before building a new program; in owned mode
     * it then creates a fresh SurfaceTexture at the current source size and reattaches the frame
     * listener. On GlException program stays null, so onDrawFrame only clears to black, and
     * onError is reported.
     */
    public final void setupProgram (){

        if (!headless) {
            if (textureId != 0)
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureHelper.release();
        }
            program = null;
            textureId = 0;
        try {
            program = new TexturedRectProgram(flip);

            if (!headless) {
                textureHelper.createSurfaceTexture(sourceWidth, sourceHeight);
                textureHelper.getSurfaceTexture().setOnFrameAvailableListener(frameListener);
            }

            Log.e(TAG, "GL program configured!");
        } catch (GlException ex) {
            Log.e(TAG, "Failed to setup GL program", ex);
            program = null;
            if (callbacks != null)
                callbacks.onError(ex.getMessage());
        }
    }

    /**
     * Fits the source into the surface: a 1920x1080 source on a 1080x1920 surface has
     * surfaceAspect 0.5625 below videoAspect 1.78, so relW is 1080 and relH 607.5, scaling y by
     * about 0.32 and leaving bars above and below. Offsets are converted at 2/width per pixel into
     * the -1..1 range.
     */
    public final synchronized void updateMatrix(){

        Log.d(TAG, "Resizing video: source " + sourceWidth + "x" + sourceHeight + " -> surface "+surfaceWidth+"x"+surfaceHeight);

        // Divisors guarded against zero; the source size itself is left unchanged
        int divHeight = sourceHeight;
        if (divHeight == 0)
            divHeight = 1;
        int divWidth = sourceWidth;
        if (divWidth == 0)
            divWidth = 1;

        float videoAspect = (float) (sourceWidth) / (float) (divHeight);
        float surfaceAspect = (float) (surfaceWidth) / (float) (surfaceHeight);

        float relW, relH;

        if (surfaceAspect > videoAspect) {
            relH = surfaceHeight;
            relW = relH * videoAspect;
        } else {
            relW = surfaceWidth;
            relH = relW / videoAspect;
        }

        int newVideoWidth = (int) Math.floor((float) sourceWidth * zoom);
        int newVideoHeight = (int) Math.floor((float) sourceHeight * zoom);

        // Offsets are limited to half the extra size zoom creates: at zoom 2 on a 1920-wide source
        // overlapX is 1920, so offsetX is clamped to plus or minus 960; at zoom 1 both offsets are
        // forced to 0.
        int overlapX = newVideoWidth - sourceWidth;
        int overlapY = newVideoHeight - sourceHeight;
        int effectiveOffsetX = offsetX;
        int effectiveOffsetY = offsetY;
        if (offsetX > overlapX / 2)
            effectiveOffsetX = overlapX / 2;
        else if (offsetX < -overlapX / 2)
            effectiveOffsetX = -overlapX / 2;
        if (offsetY > overlapY / 2)
            effectiveOffsetY = overlapY / 2;
        else if (offsetY < -overlapY / 2)
            effectiveOffsetY = -overlapY / 2;

        float[] mat = new float[16];

        System.arraycopy(IdentityMatrix.identityMatrix, 0, mat, 0, 16);

        // Matrix calls post-multiply, so vertices get the last transform first: shift by the
        // offset, zoom, rotate, shift back, then the aspect-fit scale.
        Matrix.scaleM(mat, 0, relW / surfaceWidth, relH / surfaceHeight, 1);
        Matrix.translateM(mat, 0, -effectiveOffsetX * 2.0f / divWidth, -effectiveOffsetY * 2.0f / divHeight, 0.0f);
        Matrix.rotateM(mat, 0, rotation, 0.0f, 0.0f, -1.0f);
        Matrix.scaleM(mat, 0, zoom, zoom, 1.0f);
        Matrix.translateM(mat, 0, effectiveOffsetX * 2.0f / divWidth, effectiveOffsetY * 2.0f / divHeight, 0.0f);

        transformMatrix = mat;
    }

    /**
     * Only a headless renderer rebuilds the program here; otherwise the new flag is used the next
     * time setupProgram runs.
     */
    public void setFlip(boolean flipMe) {
        if (flipMe != flip) {
            flip = flipMe;
            if (headless)
                setupProgram();
        }
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;

        updateMatrix();
    }

    public void setRotation(float rot) {
        rotation = rot;

        updateMatrix();
    }

    /**
     * Zoom below 1 is raised to 1, so the picture never shrinks below its fitted size.
     */
    public void setZoom(float sc) {
        if (sc < 1.0f)
            zoom = 1.0f;
        else
            zoom = sc;
        updateMatrix();
    }

    /**
     * In owned mode the texture resize is deferred to onDrawFrame, which runs with the GL context
     * current.
     */
    public void setSourceSize(int w, int h) {
        synchronized (this) {
            if (!headless)
                this.sourceChanged = true;
            sourceWidth = w;
            sourceHeight = h;
            Log.i(TAG, "Source size changed " + w + " " + h);
            updateMatrix();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Without a program, or before a source size is known, only the cleared black frame is
        // shown.
        if (program == null)
            return;

        synchronized (this) {
            if (sourceWidth <= 0 || sourceHeight <=0)
                return;

            if (!headless) {
                // Do texture setup and get copy
                if (sourceChanged) {
                    // The helper's reported size replaces the requested one, and the matrix is
                    // rebuilt to match it.
                    textureHelper.setSize(sourceWidth, sourceHeight);
                    sourceWidth = textureHelper.getWidth();
                    sourceHeight = textureHelper.getHeight();
                    updateMatrix();
                    sourceChanged = false;
                }
                // updateTexImage latches the newest queued frame into the texture on this GL
                // thread; its texture matrix is copied into textureMatrix for the draw.
                if (frameDirty) {

                    textureHelper.getSurfaceTexture().updateTexImage();
                    textureId = textureHelper.getTextureId();
                    textureHelper.getSurfaceTexture().getTransformMatrix(textureMatrix);
                    frameDirty = false;
                }
            }
            // Headless renderers draw nothing until updateFrame supplies a non-zero texture, and
            // clearTexture returns them to that state.
            if (textureId == 0)
                return;
            try {
                program.draw(transformMatrix, textureMatrix, sourceWidth, sourceHeight, textureId);
            } catch (GlException ex) {
                Log.e(TAG, "GL Drawing error!", ex);
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Repeated calls with the same size skip the viewport and matrix work.
        if (width != surfaceWidth || height != surfaceHeight) {
            surfaceWidth = width;
            surfaceHeight = height;

            Log.d(TAG, "Surface size change " + width + " " + height);
            gl.glViewport(0, 0, width, height);
            updateMatrix();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");

        setupProgram();
        // A frame flagged before the new texture existed is discarded.
        frameDirty = false;
        // onTexture fires only when setup succeeded, with null when headless.
        if (callbacks != null && program != null)
            callbacks.onTexture(headless ? null : textureHelper.getSurfaceTexture());
    }
}
