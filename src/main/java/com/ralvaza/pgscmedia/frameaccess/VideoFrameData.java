/*
 * Wraps a native video frame handle. kind records how the frame was obtained, and therefore which
 * native call release uses. create builds user frames from byte or int arrays, the copy
 * constructor duplicates a frame, and the long constructor adopts a handle as KIND_NONE, which
 * release never frees. Getters read properties through the handle, and finalization calls release.
 */
package com.ralvaza.pgscmedia.frameaccess;

import com.ralvaza.pgscmedia.VideoMediaFormat;

public class VideoFrameData {
	public static final int KIND_NONE = 0;
	public static final int KIND_DUPLICATE = 1;
	public static final int KIND_USER = 2;

	public long handle;
	public int kind;

	public void clearHandle() {
		// Zeroes the handle without any native call, so a later release does nothing.
		handle = 0;
	}

	public static VideoFrameData create(VideoMediaFormat format, Object data, int offsets[], int strides[], long timestamp, int syncLevel) {
		VideoFrameData result;
		// The native format handle is only needed during creation and is destroyed in finally,
		// even when the data type is rejected.
		long mf = format.getNativeHandle();
		try {
			if (data instanceof byte[]) {
				result = new VideoFrameData(createNativeBytes(mf, (byte[])data, offsets, strides, timestamp, syncLevel));
			} else if (data instanceof int[]) {
				// Int data supplies only the first offset and stride, as a single packed plane.
				result = new VideoFrameData(createNativeInts(mf, (int[])data, offsets[0], strides[0], timestamp, syncLevel));
			} else {
				// Any other data type, null included, throws.
				throw new IllegalArgumentException();
			}
			result.kind = KIND_USER;
		}finally {
			VideoMediaFormat.destroyNative(mf);
		}
		return result;
	}

	/** Creates a copy of the source frame.
	 * @param source Frame to create a copy from.
	 */
	public VideoFrameData(VideoFrameData source) {
		this.handle = duplicateNative(source.getHandle());
		this.kind = KIND_DUPLICATE;
	}

	public VideoFrameData(long handle) {
		// Through setHandle the frame becomes KIND_NONE, so this object never frees the handle.
		setHandle(handle);
	}

	public long getTimestamp() {
		return getTimestampNative(handle);
	}

	/**
	 * Height in pixels.
	 *
	 * @return height in pixels
	 */
	public int getHeight() {
		return getHeightNative(handle);
	}
	/**
	 * Width in pixels.
	 *
	 * @return width in pixels
	 */
	public int getWidth() {
		return getWidthNative(handle);
	}

	public VideoMediaFormat.PixelFormat getPixelFormat() {
		// The native value must be a valid PixelFormat ordinal, or the array lookup throws.
		return VideoMediaFormat.PixelFormat.values()[getPixelFormatNative(handle)];
	}

	public boolean isKey() {
		return isKeyNative(handle);
	}

	public long getHandle() {
		return handle;
	}

	public void release() {
		// Frames of KIND_NONE and zeroed handles are skipped. Resetting the handle afterward makes
		// a repeated release or a later finalize a no-op.
		if ((kind != KIND_NONE) && (handle != 0)) {
			switch (kind) {
			case KIND_DUPLICATE:
				destroyDuplicateNative(handle);
				break;
			case KIND_USER:
				destroyUserNative(handle);
				break;
			default:
				throw new IllegalStateException();
			}
			handle = 0;
		}
	}

	public boolean isValid() {
		return handle != 0;
	}

	public void setHandle(long handle) {
		this.handle = handle;
		// Resetting kind means a handle adopted here is never freed by this object.
		kind = KIND_NONE;
	}

	/** Called when Garbage Collection is performed on the JVM */
	@Override
	public void finalize() throws Throwable {
		release();
		super.finalize();
	}

	private static native long createNativeBytes(long mediaFormat, byte data[], int offsets[], int strides[], long timestamp, int syncLevel);
	private static native long createNativeInts(long mediaFormat, int data[], int offset, int stride, long timestamp, int syncLevel);
	private static native long duplicateNative(long handle);
	private static native void destroyDuplicateNative(long handle);
	private static native void destroyUserNative(long handle);
	private static native int getHeightNative(long handle);
	private static native int getPixelFormatNative(long handle);
	private static native int getWidthNative(long handle);
	private static native long getTimestampNative(long handle);
	private static native boolean isKeyNative(long handle);
}
