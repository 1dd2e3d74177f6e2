package com.ralvaza.mobilevid;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;

import app.gl.GlException;
import app.gl.TexturedRectProgram;

/**
 * An external OES texture with the SurfaceTexture that feeds it. Create, resize and release it on
 * the thread whose GL context is current.
 */
public class TextureSurface {
    public final String tag;
    public SurfaceTexture surfaceTexture;
    public int textureId;
    public int width;
    public int height;

    public TextureSurface(String tag) {
        this.tag = tag;
    }

    /**
     * Sized only when both w and h are given; otherwise the producer's size applies.
     */
    public SurfaceTexture createSurfaceTexture(int w, int h) throws GlException {
        // Needs the GL context current on this thread.
        textureId = TexturedRectProgram.createTexture();
        surfaceTexture = new SurfaceTexture(textureId);
        // Zero or negative sizes skip setSize, so width and height keep their earlier values.
        if (w > 0 && h > 0) {
            setSize(w, h);
        }
        Log.d(tag, "Created texture " + textureId);
        return surfaceTexture;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setSize(int w, int h) {
        // Requires createSurfaceTexture first; surfaceTexture is null before it and after release.
        surfaceTexture.setDefaultBufferSize(w, h);
        width = w;
        height = h;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void release() {
        // Repeat calls do nothing; each resource is freed once and its field cleared.
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (textureId != 0) {
            // Deletes in the GL context current on the calling thread.
            GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
            textureId = 0;
        }
    }
}
