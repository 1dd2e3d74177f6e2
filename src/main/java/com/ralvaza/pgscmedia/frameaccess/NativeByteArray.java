/*
 * NativeArray of single bytes whose backing array is allocated by a native call. Each override
 * hands the typed array, and the native address where one is needed, to its own native
 * counterpart.
 */
package com.ralvaza.pgscmedia.frameaccess;

public class NativeByteArray extends NativeArray {

	public final byte bytes[];

	public static byte[] createByteArray(int size) {
		return createByteArrayNative(size);
	}

	@Override
	public void destroy(long nativeAddress) {
		destroyNativeArrayNative(bytes,nativeAddress);
	}

	@Override
	public void flushChanges(long nativeAddress) {
		flushNativeChangesNative(bytes,nativeAddress);
	}

	@Override
	public int getElementSize() {
		return 1;
	}

	@Override
	public long setup() {
		// Casts the inherited array because bytes is still unset when the superclass constructor
		// calls setup.
		return setupNativeArrayNative((byte[])array);
	}

	public NativeByteArray(int elementCount) {
		super(createByteArray(elementCount),elementCount);
		// bytes is the same array object as array, kept with its concrete type.
		bytes = (byte[])super.array;
	}

	private static native byte[] createByteArrayNative(int length);
	private static native long setupNativeArrayNative(byte array[]);
	private static native void flushNativeChangesNative(byte array[],long nativeAddress);
	private static native void destroyNativeArrayNative(byte array[],long nativeAddress);
}
