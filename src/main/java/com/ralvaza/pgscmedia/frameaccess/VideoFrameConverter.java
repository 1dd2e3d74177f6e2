package com.ralvaza.pgscmedia.frameaccess;

import errors.NativeException;

import com.ralvaza.pgscmedia.VideoMediaFormat;

/**
 * Converts frames into an output array that is replaced whenever the native output size changes.
 */
public class VideoFrameConverter {
	public long handle;
	public int outputBufferLength;
	public VideoMediaFormat.PixelFormat outputFormat;
	public NativeArray outputArray;
	public int planeCount;

	public VideoFrameConverter(VideoMediaFormat inputFormat) throws NativeException {
		this(inputFormat, inputFormat.pixelFormat);
	}

	/** Creates a converter for the chosen input and output format
	 * @param inputFormat format of video frames in
	 * @param outputFormat format to create when receiving frames
	 */
	public VideoFrameConverter(VideoMediaFormat inputFormat, VideoMediaFormat.PixelFormat outputFormat) throws NativeException {
		this.outputFormat = outputFormat;
		// The native format handle is destroyed after creation whether or not createNative throws.
		long inputFmt = inputFormat.getNativeHandle();
		try {
			handle = createNative(inputFmt, outputFormat.ordinal());
		} finally {
			VideoMediaFormat.destroyNative(inputFmt);
		}

		// Zero forces reallocateOutput to allocate an array on first use.
		outputBufferLength = 0;
		planeCount = getChannelCount(outputFormat);
		// If allocation fails the converter handle is destroyed and zeroed so finalize does not
		// destroy it again.
		try {
			reallocateOutput();
		} catch (NativeException e) {
			destroyNative(handle);
			handle = 0;
			throw e;
		}
	}

	/**
	 * The output array may be replaced; callers should fetch it again when this returns true.
	 */
	public boolean setScaleOutputSize(int width, int height) throws NativeException {
		setScaleOutputSizeNative(handle, width, height);
		return reallocateOutput();
	}

	public boolean setScaleForAspect(boolean orientationAware) throws NativeException {
		setScaleForAspectNative(handle, orientationAware);
		return reallocateOutput();
	}

	/** Gets output data length and reallocates the native array if the length has changed.
	 * @return true if a new output array was allocated
	 */
	public final boolean reallocateOutput() throws NativeException {
		// Size is compared in bytes; equal sizes keep the current array.
		int newSize = getOutputBufLenNative(handle);
		if (outputBufferLength != newSize) {
			// Reset first so an exception below leaves a mismatched length and the next call
			// retries.
			outputBufferLength = 0;

			NativeArray newArray = null;
			switch (outputFormat) {
			case PIXELS_BGR8_PACKED:
			case PIXELS_NV21:
			case PIXELS_YUV_422J:
			case PIXELS_RGB:
			case PIXELS_YUV_420:
				newArray = new NativeByteArray(newSize);
				break;
			case PIXELS_RGB_PACKED:
				// Packed RGB uses ints, so the byte length is divided by 4, e.g. 1920*1080*4 bytes
				// gives 2073600 ints.
				newArray = new NativeIntArray(newSize / 4);
				break;
			default:
				throw new IllegalStateException();
			}

			outputArray = newArray;
			// The native side writes at the data address, which may be past the array's base.
			setOutputArrayNative(handle, outputArray.getDataAddress(), outputArray.getByteSize());

			outputBufferLength = newSize;
			return true;
		} else {
			return false;
		}
	}

	/** Converts source frame data into the output array.
	 * @param srcFrame frame to convert
	 */
	public void convert(VideoFrameData srcFrame) throws NativeException {
		// flush copies native writes back into the Java array so they are visible after this call.
		convertNative(handle, srcFrame.getHandle());
		outputArray.flush();
	}

	/**
	 * Number of output planes for each format; unsupported formats are rejected.
	 */
	public final int getChannelCount(VideoMediaFormat.PixelFormat fmt) {
		switch (fmt) {
			case PIXELS_NV21:
				return 2;
			case PIXELS_YUV_420:
			case PIXELS_YUV_422J:
			case PIXELS_RGB:
				return 3;
			case PIXELS_RGB_PACKED:
			case PIXELS_BGR8_PACKED:
				return 1;
			default:
				throw new IllegalArgumentException("Unsupported output format for frame converter " + fmt);
		}
	}

	/** Retrieves the output strides for each plane of the output buffer
	 * @return strides in array elements
	 */
	public int[] getOutputStrides() {
		int[] strides = new int[planeCount];
		for (int i = 0; i < strides.length; i++) {
			strides[i] = getOutputStrideNative(handle, i);
			// Native strides are bytes, converted here to array elements, e.g. 7680 bytes becomes
			// 1920 ints.
			strides[i] = strides[i] / outputArray.getElementSize();
		}
		return strides;
	}

	/** Retrieves the output offsets for each plane of the output buffer
	 * @return offsets in array elements
	 */
	public int[] getOutputOffsets() {
		int offsets[] = new int[planeCount];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = getOutputOffsetNative(handle, outputArray.getDataAddress(), i);
			// Offsets are measured from the data address and converted to elements.
			offsets[i] = offsets[i] / outputArray.getElementSize();
		}
		return offsets;
	}

	public NativeArray getOutputArray() {
		return outputArray;
	}

	/** Retrieves the scaled output width, see setScaleForAspect and setScaleOutputSize.
	 * @return scaled width
	 */
	public int getScaledOutputWidth() {
		return getScaleOutputWidthNative(handle);
	}

	/** Retrieves the scaled output height, see setScaleForAspect and setScaleOutputSize.
	 * @return scaled height
	 */
	public int getScaledOutputHeight() {
		return getScaleOutputHeightNative(handle);
	}

	@Override
	public void finalize() throws Throwable {
		if (handle != 0) {
			destroyNative(handle);
			handle = 0;
		}
		super.finalize();
	}

	private static native long createNative(long inputFormat, int outputFormat) throws NativeException;
	private static native void destroyNative(long handle);
	private static native void setOutputArrayNative(long handle, long outputDataAddress, int byteLength) throws NativeException;
	private static native void convertNative(long handle, long videoFrame) throws NativeException;
	private static native int getOutputBufLenNative(long handle);
	private static native int getOutputStrideNative(long handle, int plane);
	private static native int getOutputOffsetNative(long handle, long outputAddress, int plane);
	private static native int getScaleOutputWidthNative(long handle);
	private static native int getScaleOutputHeightNative(long handle);
	private static native void setScaleOutputSizeNative(long handle, int width, int height) throws NativeException;
	private static native void setScaleForAspectNative(long handle, boolean orientationAware) throws NativeException;
}
