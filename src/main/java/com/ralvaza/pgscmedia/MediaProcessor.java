/*
 * Wraps a native media processor opened from a file path, another processor, or stream, RTSP or
 * SRT sources. It delivers video frames, KLV data, media data and status updates to registered
 * consumers. The JNI libraries are loaded only by the static initialization methods, so one of
 * them has to run before any other native call. Each instance holds one native handle that most
 * synchronized methods forward to native code. release() destroys it once and zeroes it, and
 * finalize() calls release as a fallback.
 */
package com.ralvaza.pgscmedia;

import consumers.KLVConsumer;
import consumers.MediaConsumer;
import consumers.StatusUpdateConsumer;
import consumers.VideoConsumer;

import exceptions.MediaException;

import com.ralvaza.pgscmedia.frameaccess.KLVData;
import com.ralvaza.pgscmedia.frameaccess.VideoFrameData;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MediaProcessor {

    /**
     * Native processor handle; 0 means none, either before creation or after release.
     */
    public long handle;

    public enum MediaType {
        MEDIATYPE_NATIVE,
        MEDIATYPE_MPEGTS
    }

    private static native void PGSCMediaInitNative(Object obj, boolean z, int offset, int length) throws MediaException;

    private static native long createFromFileNative(String path) throws MediaException;

    private static native long createFromProcessorNative(long handle) throws MediaException;

    private static native long createFromRtspNative(String str, int i, int i1, int i2, String path) throws MediaException;

    private static native long createFromSrtNative(String str, int i, String str1, int i1, int i2, int i3, String path) throws MediaException;

    private static native long createFromStreamNative(String str, int i, int i1, int i2, int i3, String path, String str1) throws MediaException;

    private static native void destroyProcessorNative(long handle);

    private static native long getAnnotationsNative(long handle);

    private static native float getBitRateNative(long handle);

    private static native long getDurationNative(long handle);

    private static native boolean getFrameDiscardEnabledNative(long handle);

    private static native float getFrameRateNative(long handle);

    private static native float getRateNative(long handle);

    private static native long getTimeNative(long handle);

    private static native MediaFormat2[] getTrackInfoNative(long handle);

    private static native String getVersionNative();

    private static native boolean isProcessingNative(long handle);

    private static native boolean isStreamingBufferDiscardEnabledNative(long handle);

    private static native boolean isStreamingNative(long handle);

    private static native void prefetchNative(long handle);

    private static native void setFrameDiscardEnabledNative(long handle, boolean enabled);

    private static native void setKLVConsumerNative(long handle, int i, KLVConsumer klvConsumer, KLVData kLVData);

    private static native boolean setMediaConsumerNative(long handle, int mediaType, MediaConsumer mediaConsumer);

    private static native void setRateNative(long handle, float rate);

    private static native void setStatusUpdateConsumerNative(long handle, StatusUpdateConsumer statusUpdateConsumer);

    private static native boolean setStopTimeNative(long handle, long time);

    private static native void setStreamingBufferDiscardEnabledNative(long handle, boolean enabled);

    private static native long setTimeNative(long handle, long time);

    private static native void setVideoConsumerNative(long handle, int i, VideoConsumer videoConsumer, VideoFrameData videoFrameData);

    private static native void startNative(long handle);

    private static native void stopNative(long handle);

    // Reads the whole file and hands its bytes to the native initializer.
    public static void loadFromFile(File file) throws MediaException, IOException {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            int length = (int) file.length();
            byte[] buffer = new byte[length];
            int remaining = length;
            // read may return fewer bytes than asked, so the loop continues at offset length -
            // remaining. Example: length 10, a first read of 4 leaves remaining 6, so the next
            // read starts at offset 4 for 6 bytes. A zero return changes nothing and retries.
            while (remaining > 0) {
                int read = fileInputStream.read(buffer, length - remaining, remaining);
                // A -1 means the file ended before the length measured at the start, and it is
                // reported as EOFException.
                if (read < 0) {
                    throw new EOFException("Unexpected End of File.");
                } else if (read > 0) {
                    remaining -= read;
                }
            }
            loadLibrariesAndInit(buffer, true, 0, length);
        } catch (Throwable th) {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            throw th;
        }
        fileInputStream.close();
    }

    public synchronized void setStreamingBufferDiscardEnabled(boolean enabled) {
        setStreamingBufferDiscardEnabledNative(this.handle, enabled);
    }

    public static void initialize(Object obj) throws MediaException {
        // Passes obj with z false and offset and length both 0.
        loadLibrariesAndInit(obj, false, 0, 0);
    }

    public static void initializeFromBuffer(byte[] buffer, int offset, int length) throws MediaException {
        // Passes the buffer with z true, as loadFromFile does, together with the caller's offset
        // and length.
        loadLibrariesAndInit(buffer, true, offset, length);
    }

    public static void loadLibrariesAndInit(Object obj, boolean z, int offset, int length) throws MediaException {
        // str is updated before each load so the MediaException message names the library that
        // failed.
        String str = "NONE";
        try {
            String property = System.getProperty("java.vm.name");
            // Outside HotSpot/OpenJDK VMs the dependent native libraries are loaded explicitly.
            if (!property.startsWith("Java HotSpot") && !property.startsWith("OpenJDK")) {
                str = "avutilpgsc";
                System.loadLibrary(str);
                str = "avcodecpgsc";
                System.loadLibrary(str);
                str = "swscalepgsc";
                System.loadLibrary(str);
                str = "avformatpgsc";
                System.loadLibrary(str);
                str = "avdevicepgsc";
                System.loadLibrary(str);
                str = "avvideopgsc";
                System.loadLibrary(str);
                str = "pgscmedia";
                System.loadLibrary(str);
            }
            // This JNI library is loaded on every VM; the libraries above are loaded first, in the
            // order shown, only on other VMs.
            str = "pgscmediajni";
            System.loadLibrary(str);
        } catch (Error e) {
            e.printStackTrace();
            throw new MediaException("Failed to load native library: " + str + "  " + e);
        }
        PGSCMediaInitNative(obj, z, offset, length);
    }

    public synchronized long seek(long time) {
        return setTimeNative(this.handle, time);
    }

    public final void reset() {
        // Drops the handle without destroying the native object, unlike release(). Every
        // constructor calls it before the native create, so the handle stays 0 if creation throws.
        this.handle = 0;
    }

    @Override
    public void finalize() throws Throwable {
        // release() does nothing when the handle is already 0, so an earlier explicit release is
        // not repeated.
        release();
        super.finalize();
    }

    public synchronized void setVideoConsumer(int i, VideoConsumer videoConsumer) {
        // Each call passes a fresh VideoFrameData built with 0 along with the consumer; i goes
        // through unchanged.
        setVideoConsumerNative(this.handle, i, videoConsumer, new VideoFrameData(0));
    }

    public synchronized void start() {
        startNative(this.handle);
    }

    public synchronized void stop() {
        stopNative(this.handle);
    }

    public synchronized void release() {
        if (this.handle != 0) {
            destroyProcessorNative(this.handle);
            this.handle = 0;
        }
    }

    public synchronized void setKlvConsumer(int i, KLVConsumer klvConsumer) {
        // As with video, a fresh KLVData built with 0 and false accompanies the consumer.
        setKLVConsumerNative(this.handle, i, klvConsumer, new KLVData(0, false));
    }

    public static String getVersion() {
        return getVersionNative();
    }

    public MediaProcessor(String path) throws MediaException {
        reset();
        this.handle = createFromFileNative(path);
    }

    public MediaProcessor(MediaProcessor mediaProcessor) throws MediaException {
        reset();
        this.handle = createFromProcessorNative(mediaProcessor.handle);
    }

    public MediaProcessor(File file) throws MediaException {
        reset();
        // Same as the String constructor, using the file's absolute path.
        this.handle = createFromFileNative(file.getAbsolutePath());
    }

    public MediaProcessor(String str, int i, int i1, int i2, int i3, File file, String str1) throws MediaException {
        reset();
        // A null file becomes a null path; otherwise the absolute path is passed.
        this.handle = createFromStreamNative(str, i, i1, i2, i3, file == null ? null : file.getAbsolutePath(), str1);
    }

    public MediaProcessor(String str, int i, int i1, int i2, File file) throws MediaException {
        reset();
        this.handle = createFromRtspNative(str, i, i1, i2, file == null ? null : file.getAbsolutePath());
    }

    public MediaProcessor(String str, int i, String str1, int i1, int i2, int i3, File file) throws MediaException {
        reset();
        this.handle = createFromSrtNative(str, i, str1, i1, i2, i3, file == null ? null : file.getAbsolutePath());
    }

    public MediaProcessor(String str, int i, int i1, int i2, int i3, File file) throws MediaException {
        // Delegates to the stream constructor with a null last string.
        this(str, i, i1, i2, i3, file, null);
    }

    public synchronized boolean isValid() {
        // Reports only whether a handle is held; after release() it is false.
        return this.handle != 0;
    }

    public synchronized MediaAnnotations getAnnotations() {
        // A 0 from native code yields null; otherwise the native lookup is called again and its
        // result is wrapped.
        if (getAnnotationsNative(this.handle) != 0) {
            return new MediaAnnotations(getAnnotationsNative(this.handle));
        }
        return null;
    }

    public synchronized float getBitRate() {
        return getBitRateNative(this.handle);
    }

    public synchronized long getDuration() {
        return getDurationNative(this.handle);
    }

    public synchronized float getFrameRate() {
        return getFrameRateNative(this.handle);
    }

    public synchronized float getRate() {
        return getRateNative(this.handle);
    }

    public synchronized long getTime() {
        return getTimeNative(this.handle);
    }

    public synchronized MediaFormat2[] getTrackInfo() {
        return getTrackInfoNative(this.handle);
    }

    public synchronized boolean isProcessing() {
        return isProcessingNative(this.handle);
    }

    public synchronized boolean isStreaming() {
        return isStreamingNative(this.handle);
    }

    public synchronized boolean isStreamingBufferDiscardEnabled() {
        return isStreamingBufferDiscardEnabledNative(this.handle);
    }

    public synchronized void prefetch() {
        prefetchNative(this.handle);
    }

    public synchronized boolean setStopTime(long time) {
        return setStopTimeNative(this.handle, time);
    }

    public synchronized boolean isFrameDiscardEnabled() {
        return getFrameDiscardEnabledNative(this.handle);
    }

    public synchronized void setFrameDiscardEnabled(boolean enabled) {
        setFrameDiscardEnabledNative(this.handle, enabled);
    }

    public synchronized void setRate(float rate) {
        setRateNative(this.handle, rate);
    }

    public synchronized void setStatusUpdateConsumer(StatusUpdateConsumer statusUpdateConsumer) {
        setStatusUpdateConsumerNative(this.handle, statusUpdateConsumer);
    }

    public synchronized boolean setMediaConsumer(MediaType mediaType, MediaConsumer mediaConsumer) {
        // The enum goes over as its ordinal, so MEDIATYPE_NATIVE is 0 and MEDIATYPE_MPEGTS is 1;
        // the boolean result comes from native code.
        return setMediaConsumerNative(this.handle, mediaType.ordinal(), mediaConsumer);
    }
}
