/*
 * Wraps a native metadata decoder. The constructor creates a decoder handle. decodeItems runs KLV
 * data through that handle and records each decoded item in an insertion-ordered map keyed by item
 * id, which getItems and getItem read. The static decodeKLV variants decode without a decoder
 * instance and record nothing. release detaches the recorded items, empties the map and clears the
 * native state, and finalization destroys the handle.
 */
package com.ralvaza.pgscmedia.frameaccess;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaMetadataDecoder {

	public long nativeHandle;
	/**
	 * Holds the first item seen for each id across all decodeItems calls, in the order those ids
	 * first appeared.
	 */
	public Map<DecodedMetadataItem.MetadataItemId, DecodedMetadataItem> items;

	public MediaMetadataDecoder() {
		nativeHandle = createNative();
		items = new LinkedHashMap<DecodedMetadataItem.MetadataItemId, DecodedMetadataItem>();
	}

	public static Collection<DecodedMetadataItem> decodeKLV(KLVData data) {
		// Same as decodeKLVOptions with exactFloat false; the returned list is a fixed-size view
		// over the native result array.
		return Arrays.asList(decodeKLVNative(data.getNativeHandle(), false));
	}

	public static Collection<DecodedMetadataItem> decodeKLVOptions(KLVData data, boolean exactFloat) {
		return Arrays.asList(decodeKLVNative(data.getNativeHandle(), exactFloat));
	}

	public void release() {
		// Each recorded item is detached before the map is emptied.
		for (DecodedMetadataItem dmi: items.values()) {
			dmi.detach();
		}
		items.clear();
		clearNative(nativeHandle);
	}

	public Map<DecodedMetadataItem.MetadataItemId, DecodedMetadataItem> decodeItems(KLVData data) {
		DecodedMetadataItem items[] = decodeKLVNative(nativeHandle, data.getNativeHandle());
		Map<DecodedMetadataItem.MetadataItemId, DecodedMetadataItem> result = new LinkedHashMap<DecodedMetadataItem.MetadataItemId, DecodedMetadataItem>();
		for (int i=0; i<items.length; i++) {
			// An id already recorded keeps its earlier item, while the returned map holds this
			// call's item; if id A came from a previous call, getItem(A) still returns the older
			// object.
			if (!this.items.containsKey(items[i].getItemId())) {
				this.items.put(items[i].getItemId(), items[i]);
			}
			result.put(items[i].getItemId(), items[i]);
		}
		return result;
	}

	public Map<DecodedMetadataItem.MetadataItemId, DecodedMetadataItem> getItems() {
		Map<DecodedMetadataItem.MetadataItemId, DecodedMetadataItem> result = new LinkedHashMap<DecodedMetadataItem.MetadataItemId, DecodedMetadataItem>();
		// Returns a copy, so changes by the caller do not touch the decoder's map.
		result.putAll(items);
		return result;
	}

	public DecodedMetadataItem getItem(DecodedMetadataItem.MetadataItemId itemId) {
		return items.get(itemId);
	}

	public void setStructuredDecodeEnabled(boolean enabled) {
		setStructuredItemDecodeEnabledNative(nativeHandle, enabled);
	}

	@Override
	public void finalize() throws Throwable {
		// A zero handle means there is no native decoder to destroy.
		if (nativeHandle != 0) {
			destroyNative(nativeHandle);
		}
		super.finalize();
	}

	private static native long createNative();
	private static native void destroyNative(long nativeHandle);
	private static native DecodedMetadataItem[] decodeKLVNative(long dataHandle, boolean exactFloat);
	private static native DecodedMetadataItem[] decodeKLVNative(long decoderHandle, long dataHandle);
	private static native void setStructuredItemDecodeEnabledNative(long nativeHandle, boolean enabled);
	private static native void clearNative(long decoderHandle);
}
