package com.ralvaza.mobilevid;

import android.opengl.EGLContext;

/**
 * Java side of the native encoder (library pgscmobilevid, loaded by its user). It draws the frames
 * it gets as a FrameSink in a GL context shared with the given one, encodes them and multiplexes
 * them with the KLV packets of the config's reader to the destination set with setSps; its
 * muxer thread calls the config's reader and listener.
 */
public class SharedGlEncoder implements FrameSink {
    /**
     * Native pointer; 0 after stop, when frame and size calls are ignored.
     */
    public long handle;

    /**
     * flip selects the program that converts packed YUYV textures, as in VideoRenderer.
     */
    public SharedGlEncoder(EGLContext sharedContext, EncoderConfig config, boolean flip) {
        // The native library must already be loaded, or this call throws UnsatisfiedLinkError.
        handle = createNative(sharedContext, config.width, config.height, config.fps, config.bitrate,
                config.listener, config.reader, flip);
    }

    public synchronized void start() {
        // Call only before stop; the handle is passed on with no zero check.
        startNative(handle);
    }

    /**
     * Stops the muxer and frees the native encoder; later calls do nothing.
     */
    public synchronized void stop() {
        // Together with the lock on onFrame, clearing the handle keeps frames from reaching a
        // freed encoder.
        if (handle != 0) {
            stopNative(handle);
            handle = 0;
        }
    }

    public synchronized void setSps(StreamUrl url) {
        // The protocol goes as its ordinal, so StreamProtocol constants must keep their order;
        // call only before stop.
        setSpsNative(handle, url.protocol.ordinal(), url.host, url.port, url.path, url.outboundAddress,
                url.localPort, url.passphrase, url.streamId);
    }

    @Override
    public synchronized void onSizeChanged(int w, int h) {
        if (handle != 0) {
            sizeChangedNative(handle, w, h);
        }
    }

    @Override
    public void onPreFrame() {
        // The encoder reads the texture only in onFrame.
    }

    @Override
    public synchronized void onFrame(int textureId, long timestamp, float[] textureMatrix) {
        if (handle != 0) {
            frameNative(handle, textureId, timestamp, textureMatrix);
        }
    }

    @Override
    public void onRelease() {
        // After release the handle is 0: frames are ignored and the encoder cannot be restarted.
        stop();
    }

    private static native long createNative(EGLContext sharedContext, int width, int height, int fps, int bitrate,
                                            EncoderListener listener, BufferReader reader, boolean flip);
    private static native void startNative(long handle);
    private static native void stopNative(long handle);
    private static native void setSpsNative(long handle, int protocol, String host, int port, String path,
                                            String outboundAddress, int localPort, String passphrase, String streamId);
    private static native void sizeChangedNative(long handle, int width, int height);
    private static native void frameNative(long handle, int textureId, long timestamp, float[] textureMatrix);
}
