/*
 * Checks that OffscreenDirector delivers frames from its SurfaceTexture to registered FrameSink
 * listeners on its own thread. RecordingSink turns each callback into a string in a
 * CopyOnWriteArrayList, so the test thread can poll it with ServiceHarness.await while the
 * director thread appends. Frames come from locking and posting a canvas on a Surface built over
 * the director's texture. The tests expect a size event before the first frame, a new size event
 * only when the size actually changes, a release on stop, and no failure when sinks remove
 * themselves mid-frame.
 */
package com.ralvaza.mobilevid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.view.Surface;

import com.galdetix.helmcam.CameraService;
import com.galdetix.helmcam.ServiceHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OffscreenDirectorTest {
    ServiceHarness harness;
    OffscreenDirector director;

    static class RecordingSink implements FrameSink {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onSizeChanged(int w, int h) {
            events.add("size " + w + "x" + h);
        }

        @Override
        public void onPreFrame() {
        }

        @Override
        public void onFrame(int textureId, long timestamp, float[] textureMatrix) {
            // Only the matrix length is recorded. A 4x4 matrix gives 16.
            events.add("frame " + textureId + " " + timestamp + " " + textureMatrix.length);
        }

        @Override
        public void onRelease() {
            events.add("release");
        }
    }

    @After
    public void tearDown() {
        if (harness != null) {
            harness.stop();
        }
        if (director != null) {
            director.stop();
        }
    }

    @Test
    public void cameraFramesReachTheSinksOfTheRunningServiceUntilStop() {
        harness = new ServiceHarness(45720);
        CameraService service = harness.startStreaming();
        RecordingSink sink = new RecordingSink();
        OffscreenDirector pipeline = service.pipeline;
        int textureId = pipeline.loop.textureHelper.getTextureId();
        pipeline.addListener(sink);
        // Three events cover the size event and at least one frame. The first frame carries
        // timestamp 0 and the texture id of the pipeline's helper.
        ServiceHarness.await(() -> sink.events.size() >= 3);
        assertEquals("size 640x480", sink.events.get(0));
        assertEquals("frame " + textureId + " 0 16", sink.events.get(1));

        harness.stop();
        // Stopping the service must call onRelease on sinks still registered, as the very last
        // event.
        assertEquals("release", sink.events.get(sink.events.size() - 1));
    }

    @Test
    public void aRepeatedSourceSizeFiresNoSizeEvent() throws Exception {
        director = new OffscreenDirector();
        Surface surface = new Surface(director.getSurfaceTexture());
        RecordingSink sink = new RecordingSink();
        // Setting the size before adding the sink makes the sink's first event that size.
        director.setSourceSize(320, 240);
        director.addListener(sink);
        postFrame(surface, sink, 2);
        // The same size again adds no event, so index 2 is still a frame and the changed size
        // lands at index 3.
        director.setSourceSize(320, 240);
        postFrame(surface, sink, 3);
        director.setSourceSize(160, 120);
        postFrame(surface, sink, 5);
        assertEquals("size 320x240", sink.events.get(0));
        assertTrue(sink.events.get(2).startsWith("frame"));
        assertEquals("size 160x120", sink.events.get(3));
    }

    @Test
    public void sinksMayRemoveThemselvesDuringAFrame() throws Exception {
        director = new OffscreenDirector();
        Surface surface = new Surface(director.getSurfaceTexture());
        // Each LeavingSink removes itself inside onFrame while the director is still handing the
        // frame to listeners.
        List<RecordingSink> sinks = List.of(new LeavingSink(), new LeavingSink());
        sinks.forEach(director::addListener);
        postFrame(surface, sinks.get(0), 2);
        // Waiting on the second sink shows the first one's removal did not keep the frame from the
        // next sink, and afterwards the director thread lives on with no listeners left.
        ServiceHarness.await(() -> sinks.get(1).events.size() >= 2);
        assertTrue(director.thread.isAlive());
        assertTrue(director.loop.listeners.isEmpty());
    }

    class LeavingSink extends RecordingSink {
        @Override
        public void onFrame(int textureId, long timestamp, float[] textureMatrix) {
            super.onFrame(textureId, timestamp, textureMatrix);
            director.removeListener(this);
        }
    }

    /**
     * Posting an empty canvas pushes one frame into the SurfaceTexture. The wait returns once the
     * sink holds at least the given number of events.
     */
    static void postFrame(Surface surface, RecordingSink sink, int events) {
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        ServiceHarness.await(() -> sink.events.size() >= events);
    }
}
