/*
 * NativeArray of 4-byte ints whose backing array is allocated by a native call. Each override
 * passes the int array, with the address where needed, to its native counterpart.
 */
package com.ralvaza.pgscmedia.frameaccess;

public class NativeIntArray extends NativeArray {
	public final int[] ints;

	public static int[] createIntArray(int size) {
		return createIntArrayNative(size);
	}

	@Override
	public void destroy(long nativeAddress) {
		destroyNativeArrayNative(ints,nativeAddress);
	}

	@Override
	public void flushChanges(long nativeAddress) {
		flushNativeChangesNative(ints,nativeAddress);
	}

	@Override
	public int getElementSize() {
		// With 4 bytes per element, 10 ints give a byteSize of 40.
		return 4;
	}

	@Override
	public long setup() {
		// Reads the inherited array because ints is not yet assigned while setup runs.
		return setupNativeArrayNative((int[])array);
	}

	public NativeIntArray(int elementCount) {
		super(createIntArray(elementCount),elementCount);
		ints = (int[])super.array;
	}

	private static native int[] createIntArrayNative(int length);
	private static native long setupNativeArrayNative(int array[]);
	private static native void flushNativeChangesNative(int array[],long nativeAddress);
	private static native void destroyNativeArrayNative(int array[],long nativeAddress);
}
