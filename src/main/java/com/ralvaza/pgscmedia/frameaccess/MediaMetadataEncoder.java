package com.ralvaza.pgscmedia.frameaccess;

import errors.NativeException;

/**
 * Encodes items by passing their native handles, so the items must still be live during the call.
 */
public class MediaMetadataEncoder {
	/** Encodes a set of decoded metadata items
	 * @param items to encode
	 * @return newly encoded KLV metadata, or null if the native encoder returned no data
	 */
	public static KLVData encode(byte target[], long options, DecodedMetadataItem items[]) throws NativeException {
		// Handles are gathered in item order; an empty items array gives an empty handle array.
		long nativeHandles[] = new long[items.length];
		for (int i=0; i<nativeHandles.length; i++) {
			nativeHandles[i] = items[i].getNativeHandle();
		}
		long handle = encodeKLVNative(target, options, nativeHandles);
		// A zero handle means no output; otherwise the new KLVData is built with true as its
		// second argument.
		return handle == 0 ? null : new KLVData(handle, true);
	}
	private static native long encodeKLVNative(byte target[], long options, long itemHandles[]);
}
