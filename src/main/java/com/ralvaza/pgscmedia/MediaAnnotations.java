/*
 * Works on a native annotation collection named by handle, and each method forwards that handle,
 * plus an annotation's own handle where one is needed, to a native call. addAnnotation builds its
 * returned MediaAnnotation around the handle the native add returns, so the wrapper refers to the
 * new entry and creates no second native object. The boolean results of delete, modify and move
 * come straight from native code.
 */
package com.ralvaza.pgscmedia;

import consumers.AnnotationConsumer;

public class MediaAnnotations {

    public long handle;

    private static native long addAnnotationNative(long handle, byte[] data, int length, int type, int positionX, int positionY);

    private static native boolean deleteAnnotationNative(long handle, long annotationHandle, boolean z);

    private static native MediaAnnotation[] getCurrentAnnotationsNative(long handle);

    private static native boolean modifyAnnotationNative(long handle, long annotationHandle, byte[] data, int length, boolean z);

    private static native boolean moveAnnotationNative(long handle, long annotationHandle, int positionX, int positionY, boolean z);

    private static native void setConsumerNative(long handle, AnnotationConsumer consumer);

    public MediaAnnotation addAnnotation(byte[] data, MediaAnnotation.AnnotationType annotationType, int positionX, int positionY) {
        // data.length is read before the native call, so a null payload throws
        // NullPointerException. The enum goes over as its ordinal and is turned back by
        // MediaAnnotation's wrapping constructor.
        return new MediaAnnotation(addAnnotationNative(this.handle, data, data.length, annotationType.ordinal(), positionX, positionY), data, annotationType.ordinal(), positionX, positionY);
    }

    public boolean deleteAnnotation(MediaAnnotation mediaAnnotation, boolean z) {
        return deleteAnnotationNative(this.handle, mediaAnnotation.getHandle(), z);
    }

    public MediaAnnotation[] getCurrentAnnotations() {
        // The array is built entirely by native code.
        return getCurrentAnnotationsNative(this.handle);
    }

    public boolean modifyAnnotation(MediaAnnotation mediaAnnotation, byte[] data, boolean z) {
        return modifyAnnotationNative(this.handle, mediaAnnotation.getHandle(), data, data.length, z);
    }

    public boolean moveAnnotation(MediaAnnotation mediaAnnotation, int positionX, int positionY, boolean z) {
        return moveAnnotationNative(this.handle, mediaAnnotation.getHandle(), positionX, positionY, z);
    }

    public void setConsumer(AnnotationConsumer consumer) {
        setConsumerNative(this.handle, consumer);
    }

    public MediaAnnotations(long handle) {
        this.handle = handle;
    }
}
