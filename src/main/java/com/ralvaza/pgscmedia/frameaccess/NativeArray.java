/*
 * Base for a Java array paired with native memory. Subclasses supply setup, element size, flushing
 * and destruction. The constructor derives the byte size, data address and element offset from the
 * address that setup returns. Finalization destroys that address.
 */
package com.ralvaza.pgscmedia.frameaccess;

public abstract class NativeArray {
	public final Object array;
	public final int elementCount;
	public int byteSize;
	public long nativeAddress;
	public long dataAddress;
	public final int offset;

	public abstract void destroy(long nativeAddress);
	public abstract void flushChanges(long nativeAddress);
	public abstract int getElementSize();
	public abstract long setup();

	public void flush() {
		flushChanges(nativeAddress);
	}

	public int getByteSize() {
		return byteSize;
	}

	public long getDataAddress() {
		return dataAddress;
	}

	public NativeArray(Object array,int elementCount) {
		this.elementCount = elementCount;
		this.array = array;
		// setup runs inside this constructor, before any subclass field is assigned, so it can
		// rely only on array.
		nativeAddress = setup();
		byteSize = elementCount * getElementSize();
		dataAddress = nativeAddress + getOffsetNative(nativeAddress);
		// Turns the byte gap between the data and native addresses into elements; an 8-byte gap
		// with 4-byte elements gives 2.
		offset = (int)(dataAddress - nativeAddress) / getElementSize();
	}

	@Override
	public void finalize() throws Throwable {
		destroy(nativeAddress);
		super.finalize();
	}

	private static native int getOffsetNative(long nativeAddress);
}
