/*
 * Wraps a native multiplexer that takes KLV data and video frames through track consumers and is
 * handed a WritableByteChannel as its output sink. Adding a track creates temporary native format
 * handles and destroys them right after the native call. Each added track returns a consumer whose
 * consume() forwards data through the static send methods. release() destroys the native object
 * once and zeroes the handle, and finalize() calls it as a fallback.
 */
package com.ralvaza.pgscmedia;

import consumers.KLVConsumer;
import consumers.VideoConsumer;

import exceptions.MediaException;

import com.ralvaza.pgscmedia.frameaccess.KLVData;
import com.ralvaza.pgscmedia.frameaccess.VideoFrameData;

import java.nio.channels.WritableByteChannel;

public class MediaMultiplexer {
    /**
     * The field initializer runs at construction, so each instance owns one native multiplexer
     * from the start; 0 means it was released.
     */
    public long handle = createNative();

    private static native long createNative();

    private static native void destroyNative(long handle);

    private static native void mediaKLVData(long handle, long dataHandle);

    private static native void mediaVideoFrame(long handle, long frameHandle);

    private static native void openNative(long handle);

    private static native boolean setKLVTrackNative(long handle, long formatHandle);

    private static native void setNumTracksNative(long handle, int count);

    private static native void setOutputSinkNative(long handle, WritableByteChannel writableByteChannel);

    private static native boolean setVideoTrackNative(long handle, long mediaFormatHandle, long encodingFormatHandle);

    public static void sendKlvData(long handle, long dataHandle) {
        mediaKLVData(handle, dataHandle);
    }

    public static long getHandle(MediaMultiplexer mediaMultiplexer) {
        return mediaMultiplexer.handle;
    }

    public static void sendVideoFrame(long handle, long frameHandle) {
        mediaVideoFrame(handle, frameHandle);
    }

    public synchronized KLVConsumer addKlvTrack(KLVEncodingFormat kLVEncodingFormat) throws MediaException {
        KlvTrackSink klvTrackSink;
        // A native format object is made for this call only; the finally block destroys it whether
        // or not the track was accepted.
        long nativeHandle = kLVEncodingFormat.getNativeHandle();
        try {
            if (setKLVTrackNative(this.handle, nativeHandle)) {
                klvTrackSink = new KlvTrackSink();
            } else {
                // A false result from native code becomes IllegalStateException, thrown after the
                // finally block has freed the format handle.
                throw new IllegalStateException();
            }
        } finally {
            KLVEncodingFormat.destroyNative(nativeHandle);
        }
        return klvTrackSink;
    }

    public VideoConsumer addVideoTrack(VideoMediaFormat videoMediaFormat, VideoEncodingFormat videoEncodingFormat) throws MediaException {
        VideoTrackSink videoTrackSink;
        long mediaFormatHandle = videoMediaFormat.getNativeHandle();
        // Both handles are made before the try, and the finally block destroys each with the
        // destroyNative of its own class.
        long encodingFormatHandle = videoEncodingFormat.getNativeHandle();
        try {
            if (setVideoTrackNative(this.handle, mediaFormatHandle, encodingFormatHandle)) {
                videoTrackSink = new VideoTrackSink();
            } else {
                throw new IllegalStateException();
            }
        } finally {
            VideoMediaFormat.destroyNative(mediaFormatHandle);
            VideoEncodingFormat.destroyNative(encodingFormatHandle);
        }
        return videoTrackSink;
    }

    public synchronized void open() throws MediaException {
        openNative(this.handle);
    }

    public synchronized void release() {
        // The zero check makes release idempotent, so an explicit release followed by finalize
        // does not destroy the native object twice.
        if (this.handle != 0) {
            destroyNative(this.handle);
            this.handle = 0;
        }
    }

    @Override // java.lang.Object
    public void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    public synchronized void setTrackCount(int count) throws MediaException {
        setNumTracksNative(this.handle, count);
    }

    public synchronized void setOutputChannel(WritableByteChannel writableByteChannel) throws MediaException {
        setOutputSinkNative(this.handle, writableByteChannel);
    }

    public class KlvTrackSink implements KLVConsumer {
        public KlvTrackSink() {
        }

        @Override // consumers.KLVConsumer
        public void consume(KLVData kLVData) {
            long dataHandle;
            // The outer multiplexer's handle is read on every call, so after release() data is
            // sent with handle 0.
            long multiplexerHandle = MediaMultiplexer.getHandle(MediaMultiplexer.this);
            if (kLVData != null) {
                dataHandle = kLVData.getNativeHandle();
            } else {
                // A null KLVData is passed on as data handle 0 rather than rejected.
                dataHandle = 0;
            }
            MediaMultiplexer.sendKlvData(multiplexerHandle, dataHandle);
        }
    }

    public class VideoTrackSink implements VideoConsumer {
        public VideoTrackSink() {
        }

        @Override // consumers.VideoConsumer
        public void consume(VideoFrameData videoFrameData) {
            // A null frame throws NullPointerException here, unlike the KLV sink.
            MediaMultiplexer.sendVideoFrame(MediaMultiplexer.getHandle(MediaMultiplexer.this), videoFrameData.getHandle());
        }
    }
}
