/*
 * Tests MediaProcessor, MediaAnnotations and MediaMultiplexer against the PgscMediaEngine shadow,
 * which records the last key passed to its key check and tracks native objects in an OBJECTS map.
 * Start-up tests expect each entry point to pass the key on and then fail with MediaException
 * because the shadow refuses it. Other tests cover processor playback state, annotation edits, KLV
 * output written by the multiplexer, and cleanup of format handles when a track is refused.
 */
package com.ralvaza.pgscmedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvaza.pgscmedia.MediaAnnotation.AnnotationType;
import com.ralvaza.pgscmedia.VideoMediaFormat.PixelFormat;
import com.ralvaza.pgscmedia.frameaccess.KLVData;
import com.ralvaza.pgscmedia.frameaccess.VideoFrameData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import consumers.KLVConsumer;
import consumers.VideoConsumer;
import exceptions.MediaException;
import stubs.shadows.PgscMediaEngine;

@RunWith(RobolectricTestRunner.class)
public class MediaEngineTest {
    /**
     * Sixteen bytes that also form the start of the expected KLV output.
     */
    static final byte[] KEY = {6, 14, 43, 52, 2, 11, 1, 1, 14, 1, 3, 1, 1, 0, 0, 0};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startUpHandsTheKeyToTheRefusingKeyCheck() throws Exception {
        Object key = new Object();
        // initialize passes its argument on as the key unchanged.
        assertThrows(MediaException.class, () -> MediaProcessor.initialize(key));
        assertSame(key, PgscMediaEngine.ShadowMediaProcessor.lastKey);
        // The offset and length arguments select a slice: offset 1, length 2 of {1, 2, 3, 4} gives
        // {2, 3}.
        assertThrows(MediaException.class, () -> MediaProcessor.initializeFromBuffer(new byte[] {1, 2, 3, 4}, 1, 2));
        assertArrayEquals(new byte[] {2, 3}, (byte[]) PgscMediaEngine.ShadowMediaProcessor.lastKey);

        File keyFile = folder.newFile("key.bin");
        // 70000 bytes checks that the entire file reaches the key check.
        byte[] content = new byte[70000];
        Arrays.fill(content, (byte) 7);
        Files.write(keyFile.toPath(), content);
        assertThrows(MediaException.class, () -> MediaProcessor.loadFromFile(keyFile));
        assertArrayEquals(content, (byte[]) PgscMediaEngine.ShadowMediaProcessor.lastKey);
        // A missing file fails with FileNotFoundException rather than MediaException.
        assertThrows(FileNotFoundException.class, () -> MediaProcessor.loadFromFile(new File(folder.getRoot(), "none")));
    }

    @Test
    public void processorsKeepTheirSourcePlaybackStateAndConsumers() throws Exception {
        MediaProcessor file = new MediaProcessor(folder.newFile("clip.ts"));
        // A file source does not count as streaming.
        assertFalse(file.isStreaming());
        file.start();
        assertTrue(file.isProcessing());
        // seek returns the position reached, and getTime reads it back.
        assertEquals(5000L, file.seek(5000L));
        assertEquals(5000L, file.getTime());
        file.setRate(2.0f);
        assertEquals(2.0f, file.getRate(), 0f);
        assertTrue(file.setStopTime(9000L));
        file.setFrameDiscardEnabled(true);
        assertTrue(file.isFrameDiscardEnabled());
        file.setVideoConsumer(0, frame -> { });
        file.setKlvConsumer(1, klv -> { });
        assertTrue(file.setMediaConsumer(MediaProcessor.MediaType.MEDIATYPE_MPEGTS, new consumers.MediaConsumer() { }));
        // The shadow reports no tracks.
        assertEquals(0, file.getTrackInfo().length);
        file.stop();
        assertFalse(file.isProcessing());
        // A second release must not fail, and the processor is invalid afterwards.
        file.release();
        file.release();
        assertFalse(file.isValid());

        // The RTSP URL, SRT and UDP constructors all give streaming processors, and the copy
        // constructor keeps that.
        MediaProcessor rtsp = new MediaProcessor("rtsp://127.0.0.1:8554/live", 0, 0, 0, null);
        MediaProcessor srt = new MediaProcessor("127.0.0.1", 9000, "passphrase1", 0, 0, 0, null);
        MediaProcessor udp = new MediaProcessor("127.0.0.1", 5600, 0, 0, 0, null);
        assertTrue(rtsp.isStreaming() && srt.isStreaming() && udp.isStreaming());
        assertTrue(new MediaProcessor(rtsp).isStreaming());
        udp.setStreamingBufferDiscardEnabled(true);
        assertTrue(udp.isStreamingBufferDiscardEnabled());
    }

    @Test
    public void annotationsAreAddedListedChangedMovedAndDeleted() throws Exception {
        MediaProcessor processor = new MediaProcessor(folder.newFile("clip.ts"));
        MediaAnnotations annotations = processor.getAnnotations();
        MediaAnnotation first = annotations.addAnnotation(new byte[] {1}, AnnotationType.ANNOTYPE_CGM, 10, 20);
        MediaAnnotation second = annotations.addAnnotation(new byte[] {2}, AnnotationType.ANNOTYPE_CGM, 30, 40);
        // getCurrentAnnotations lists the annotations in the order they were added.
        assertEquals(Arrays.asList(first, second), Arrays.asList(annotations.getCurrentAnnotations()));

        // Edits made through an annotation handle show up in a fresh listing.
        assertTrue(annotations.modifyAnnotation(first, new byte[] {9, 9}, true));
        assertTrue(annotations.moveAnnotation(first, 11, 21, true));
        MediaAnnotation listed = annotations.getCurrentAnnotations()[0];
        assertArrayEquals(new byte[] {9, 9}, listed.getData());
        assertEquals(11, listed.getPositionX());
        assertEquals(21, listed.getPositionY());

        assertTrue(annotations.deleteAnnotation(second, true));
        // Deleting or moving an annotation that is already removed returns false rather than
        // throwing.
        assertFalse(annotations.deleteAnnotation(second, true));
        assertFalse(annotations.moveAnnotation(second, 0, 0, true));
        assertEquals(1, annotations.getCurrentAnnotations().length);
        processor.release(); // keeps the processor, which owns the annotations, from being finalized before
    }

    @Test
    public void multiplexerWritesKlvToItsChannelAndCountsFrames() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MediaMultiplexer mux = new MediaMultiplexer();
        // Output goes to an in-memory channel so the written bytes can be compared exactly.
        mux.setOutputChannel(Channels.newChannel(out));
        // Two tracks are declared, then the video track takes index 0 and the KLV track index 1,
        // before open.
        mux.setTrackCount(2);
        VideoMediaFormat video = new VideoMediaFormat(0, PixelFormat.PIXELS_YUV_420, 30f, 640, 480);
        VideoConsumer frames = mux.addVideoTrack(video, new VideoEncodingFormat(0, video, 30, 0.8f));
        KLVConsumer klv = mux.addKlvTrack(new KLVEncodingFormat(1, true));
        mux.open();

        // A 640x480 YUV 4:2:0 frame takes 640*480*3/2 = 460800 bytes: Y at 0, U at 307200 and V at
        // 307200 + 76800 = 384000, with strides 640, 320 and 320. The output stays empty after the
        // video frame.
        frames.consume(VideoFrameData.create(video, new byte[640 * 480 * 3 / 2], new int[] {0, 307200, 384000},
                new int[] {640, 320, 320}, 0L, 1));
        assertEquals(0, out.size());
        klv.consume(new KLVData(KEY, new byte[] {13, 1, 5}, 1000L));
        // A null packet adds nothing.
        klv.consume(null);
        // The expected 20 bytes are the 16 key bytes, a length byte of 3, then the value 13, 1, 5.
        byte[] expected = Arrays.copyOf(KEY, 20);
        expected[16] = 3;
        expected[17] = 13;
        expected[18] = 1;
        expected[19] = 5;
        assertArrayEquals(expected, out.toByteArray());

        mux.release();
        mux.release();
        // After release, the handle is zero, and a second release is harmless.
        assertEquals(0L, mux.handle);
    }

    @Test
    public void aRefusedTrackStillFreesItsFormatHandles() throws Exception {
        MediaMultiplexer mux = new MediaMultiplexer();
        // With zero tracks allowed, adding any track throws IllegalStateException.
        mux.setTrackCount(0);
        // Snapshot of live native handles. Format handles made for each refused track must be gone
        // afterwards, so the later set must be a subset of this one.
        Set<Long> objects = new HashSet<>(PgscMediaEngine.OBJECTS.keySet());
        assertThrows(IllegalStateException.class, () -> mux.addKlvTrack(new KLVEncodingFormat(0, true)));
        VideoMediaFormat video = new VideoMediaFormat(0, 0, 25f, 320, 240);
        assertThrows(IllegalStateException.class, () -> mux.addVideoTrack(video, new VideoEncodingFormat(0, video, 25, 1f)));
        // Only removals (finalizers) may have happened meanwhile.
        assertTrue(objects.containsAll(PgscMediaEngine.OBJECTS.keySet()));
    }
}
