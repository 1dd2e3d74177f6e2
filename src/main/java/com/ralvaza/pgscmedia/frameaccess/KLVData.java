/*
 * Wraps a native KLV record handle and exposes its key bytes, value bytes and timestamp. Key and
 * value are fetched from native code on first request and cached, and attach clears that cache for
 * a new handle. The ownsNative flag decides whether release, and finalize through it, destroys the
 * native record, and a handle of 0 marks a released or detached record.
 */
package com.ralvaza.pgscmedia.frameaccess;

public class KLVData {
    public boolean ownsNative;
    public long nativeHandle;
    public byte[] key;
    public byte[] value;
    
    public KLVData(long iNativeKLVData, boolean iOwnsData) {
        this.attach(iNativeKLVData);
        // Set after attach because attach clears ownsNative.
        this.ownsNative = iOwnsData;
    
    }
    
    public void attach(long iNativeKLVData) {
        this.nativeHandle = iNativeKLVData;
        this.key = null;
        this.value = null;
        this.ownsNative = false;
    }
    
    public void detach() {
        this.nativeHandle = 0;
    }
    
    public long getNativeHandle() {
        return this.nativeHandle;
    }

    public long getTimestamp() {
        return getTimesampNative(nativeHandle);
    }
    
    public boolean hasNativeHandle() {
        return (this.nativeHandle != 0);
    }

    /**
    * Destroy this KLV data. Use this method to free its native
    * resources.
    */
    public void release() {
        if (!this.ownsNative || this.nativeHandle == 0) {
            return;
        }
        destroyNative(this.nativeHandle);
        this.nativeHandle = 0;
    }

    /**
     * Copy constructor
     */
    public KLVData(KLVData iPeer) {
        this.nativeHandle = duplicateNative(iPeer.getNativeHandle());
        // The cached arrays are shared with the peer by reference, not copied.
        this.key = iPeer.key;
        this.value = iPeer.value;
        this.ownsNative = true;
    }
    
    public KLVData(byte[] key, byte[] value, long timestamp) {
        this.key = key;
        this.value = value;
        // The value's length is passed as the size, so a null value throws NullPointerException
        // here. The given arrays are cached as they are.
        this.nativeHandle = createNative(key, value, value.length, timestamp);
        this.ownsNative = true;
    }
    
    public byte[] getKey() {
        if (key == null) {
            // Fetched once; later calls return the same array.
            key = getKeyNative(nativeHandle);
        }
        return key;
    }

    public byte[] getValue() {
        if (value == null) {
            value = getValueNative(nativeHandle);
        }
        return value;
    }

    @Override
    public void finalize() throws Throwable {
        this.release();
        super.finalize();
    }
    
    private static native byte[] getKeyNative(long iNativeKLVData);
    private static native byte[] getValueNative(long iKLVData);
    private static native long   createNative(byte[] key, byte[] value, int size, long timestamp) ;
    private static native void   destroyNative(long iNativeKLVData);
    private static native long   duplicateNative(long iNativeKLVData);
    private static native long   getTimesampNative(long iNativeKLVData);
}
