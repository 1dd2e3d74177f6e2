/*
 * Adds a GOP size and a quality to a video track format and builds its native object from all
 * seven values. Because of the override, a VideoEncodingFormat passed where a VideoMediaFormat is
 * expected still creates the encoding-format native object.
 */
package com.ralvaza.pgscmedia;

public class VideoEncodingFormat extends VideoMediaFormat {
    public final int gopSize;
    public final float quality;

    private static native long createNative(int index, int pixelFormat, float frameRate, int width, int height, int gopSize, float quality);

    public static native void destroyNative(long handle);

    @Override // com.ralvaza.pgscmedia.VideoMediaFormat
    public long getNativeHandle() {
        // The pixel format goes over as its ordinal, as in the parent class; each call makes a new
        // native object, which addVideoTrack frees with this class's destroyNative.
        return createNative(this.index, this.pixelFormat.ordinal(), this.frameRate, this.width, this.height, this.gopSize, this.quality);
    }

    public VideoEncodingFormat(int index, VideoMediaFormat.PixelFormat pixelFormat, float frameRate, int width, int height, int gopSize, float quality) {
        super(index, pixelFormat, frameRate, width, height);
        this.gopSize = gopSize;
        this.quality = quality;
    }

    public VideoEncodingFormat(int index, VideoMediaFormat videoMediaFormat, int gopSize, float quality) {
        // The index argument is ignored; the index is copied from videoMediaFormat along with its
        // other fields.
        super(videoMediaFormat.index, videoMediaFormat.pixelFormat, videoMediaFormat.frameRate, videoMediaFormat.width, videoMediaFormat.height);
        this.gopSize = gopSize;
        this.quality = quality;
    }
}
