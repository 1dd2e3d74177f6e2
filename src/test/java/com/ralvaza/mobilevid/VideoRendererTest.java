/*
 * Exercises VideoRenderer against a GL10 proxy that logs each call as its method name plus its
 * third and fourth arguments. A renderer built with a null frame listener is headless: it reports
 * a null texture to onTexture and draws whatever texture updateFrame hands it. With a listener, it
 * creates its own SurfaceTexture, reports it, and pulls frames from it. The tests check viewport
 * setup, how the transform matrix fits the source into the surface, zoom and pan limits, and
 * program rebuilding on flip.
 */
package com.ralvaza.mobilevid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import app.gl.IdentityMatrix;
import app.gl.TexturedRectProgram;

@RunWith(RobolectricTestRunner.class)
public class VideoRendererTest {
    final List<String> calls = new ArrayList<>();
    final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                // Reading args[2] and args[3] suits glViewport's width and height. The exact call
                // list in the first test shows glViewport is the only GL10 call made.
                calls.add(method.getName() + " " + args[2] + "x" + args[3]);
                return null;
            });
    final List<SurfaceTexture> textures = new ArrayList<>();
    final VideoRenderer.RendererCallbacks callbacks = new VideoRenderer.RendererCallbacks() {
        @Override
        public void onReady() {
        }

        @Override
        public void onTexture(SurfaceTexture tex) {
            textures.add(tex);
        }

        @Override
        public void onError(String message) {
        }
    };

    /**
     * Runs the two surface callbacks in the order a GL view would, with a null config.
     */
    VideoRenderer surface(VideoRenderer renderer, int width, int height) {
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, width, height);
        return renderer;
    }

    @Test
    public void headlessRendererDrawsTheFrameItIsGivenFittedToTheSurface() {
        VideoRenderer renderer = surface(new VideoRenderer(callbacks, null), 640, 360);
        assertEquals(List.of("glViewport 640x360"), calls);
        assertNull(textures.get(0));
        renderer.setSourceSize(320, 240);
        float[] matrix = new float[16];
        matrix[0] = 2f;
        // updateFrame stores the texture id and matrix, and the draw keeps them as textureId and
        // textureMatrix.
        renderer.updateFrame(7, 1000L, matrix);
        renderer.onDrawFrame(gl);
        assertEquals(7, renderer.textureId);
        assertArrayEquals(matrix, renderer.textureMatrix, 0f);

        // The captured bitmap has the surface size, 640x360, not the source size.
        Bitmap bitmap = renderer.captureBitmap();
        assertEquals(640, bitmap.getWidth());
        assertEquals(360, bitmap.getHeight());
    }

    @Test
    public void rendererWithAFrameListenerOwnsItsSurfaceTexture() {
        VideoRenderer renderer = surface(new VideoRenderer(callbacks, texture -> { }), 640, 480);
        SurfaceTexture texture = textures.get(0);
        assertSame(renderer.textureHelper.getSurfaceTexture(), texture);
        renderer.setSourceSize(320, 240);
        // markFrameDirty makes the draw update from the owned texture. Afterwards both flags are
        // cleared and textureId comes from the helper.
        renderer.markFrameDirty();
        renderer.onDrawFrame(gl);
        assertEquals(320, renderer.textureHelper.getWidth());
        assertEquals(renderer.textureHelper.getTextureId(), renderer.textureId);
        assertFalse(renderer.frameDirty || renderer.sourceChanged);
    }

    @Test
    public void fitsThePictureAndClampsThePanToHalfTheZoomOverlap() {
        VideoRenderer renderer = surface(new VideoRenderer(callbacks, null), 640, 360);
        renderer.setSourceSize(320, 240);
        // 4:3 in 16:9 keeps the full height: 480 of 640 pixels wide.
        float[] fitted = renderer.transformMatrix.clone();
        // Fitting 320x240 into 640x360 keeps the full height and scales x by 480/640 = 0.75.
        assertEquals(0.75f, fitted[0], 1e-6f);
        assertEquals(1.0f, fitted[5], 1e-6f);

        // Zoom 2 doubles the scales to 1.5 and 2.0. A pan of 160 source pixels already reaches the
        // limit, a translation of 0.75 or half the x scale, and larger offsets in either direction
        // clamp to the same value with its sign.
        renderer.setZoom(2.0f);
        renderer.setOffset(160, 0);
        float[] edge = renderer.transformMatrix.clone();
        assertEquals(1.5f, edge[0], 1e-6f);
        assertEquals(0.75f, edge[12], 1e-6f);
        renderer.setOffset(1000, 0);
        assertArrayEquals(edge, renderer.transformMatrix, 1e-6f);
        renderer.setOffset(-1000, 0);
        assertEquals(-0.75f, renderer.transformMatrix[12], 1e-6f);
        // Half the vertical overlap (120 of 240 rows) pans by the full height, as across.
        renderer.setOffset(0, 1000);
        assertEquals(1.0f, renderer.transformMatrix[13], 1e-6f);

        // Zoom below 1 is clamped to 1, where the pan limit is zero, so the matrix returns to the
        // fitted one.
        renderer.setZoom(0.5f);
        assertEquals(1.0f, renderer.zoom, 0f);
        assertArrayEquals(fitted, renderer.transformMatrix, 1e-6f);
        // The renderer must write into its own array, not the shared identity constant.
        assertNotSame(IdentityMatrix.identityMatrix, renderer.transformMatrix);
    }

    @Test
    public void headlessFlipRebuildsTheProgram() {
        VideoRenderer renderer = surface(new VideoRenderer(callbacks, null), 640, 360);
        TexturedRectProgram program = renderer.program;
        // In headless mode, flipping swaps in a new program. An owning renderer keeps its program.
        renderer.setFlip(true);
        assertNotNull(renderer.program);
        assertNotSame(program, renderer.program);
        assertEquals(0, renderer.program.texWidthLocation);

        VideoRenderer owning = surface(new VideoRenderer(callbacks, texture -> { }), 640, 360);
        program = owning.program;
        owning.setFlip(true);
        assertSame(program, owning.program);
    }
}
