/*
 * Describes a KLV track by index and enabled flag; each getNativeHandle call builds a new native
 * format object, which MediaMultiplexer.addKlvTrack destroys after use.
 */
package com.ralvaza.pgscmedia;

public class KLVEncodingFormat extends MediaFormat2 {
    public final boolean enabled;

    private static native long createNative(int index, boolean enabled);

    public static native void destroyNative(long handle);

    public long getNativeHandle() {
        return createNative(this.index, this.enabled);
    }

    public KLVEncodingFormat(int index, boolean enabled) {
        super(FormatKind.FORMAT_KLV, index);
        this.enabled = enabled;
    }
}
