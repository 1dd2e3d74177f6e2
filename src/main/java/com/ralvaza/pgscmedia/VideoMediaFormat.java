/*
 * Describes a video track by index, pixel format, frame rate, width and height. Each
 * getNativeHandle call creates a matching native format object, which
 * MediaMultiplexer.addVideoTrack frees with destroyNative.
 */
package com.ralvaza.pgscmedia;

public class VideoMediaFormat extends MediaFormat2 {
    public final float frameRate;
    public final int height;
    public final PixelFormat pixelFormat;
    public final int width;

    public enum PixelFormat {
        PIXELS_RGB,
        PIXELS_YUV_420,
        PIXELS_RGB_PACKED,
        PIXELS_BGR8_PACKED,
        PIXELS_YUV_422J,
        PIXELS_YUV_420J,
        PIXELS_NV21,
        PIXELS_NV12,
        PIXELS_YUYV,
        PIXELS_YUV_422
    }

    private static native long createNative(int index, int pixelFormat, float frameRate, int width, int height);

    public static native void destroyNative(long handle);

    public long getNativeHandle() {
        // The pixel format passes as its ordinal; for example, PIXELS_NV12 is 7.
        return createNative(this.index, this.pixelFormat.ordinal(), this.frameRate, this.width, this.height);
    }

    public VideoMediaFormat(int index, int pixelFormat, float frameRate, int width, int height) {
        super(FormatKind.FORMAT_VIDEO, index);
        // An ordinal is mapped back to the enum; values outside 0 to 9 throw
        // ArrayIndexOutOfBoundsException.
        this.pixelFormat = PixelFormat.values()[pixelFormat];
        this.frameRate = frameRate;
        this.width = width;
        this.height = height;
    }

    public VideoMediaFormat(int index, PixelFormat pixelFormat, float frameRate, int width, int height) {
        super(FormatKind.FORMAT_VIDEO, index);
        this.pixelFormat = pixelFormat;
        this.frameRate = frameRate;
        this.width = width;
        this.height = height;
    }
}
