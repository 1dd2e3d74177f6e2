/*
 * Java-side view of one annotation: a byte payload, an annotation type and an X/Y position, tied
 * to a native object through a long handle. The four-argument constructor creates that native
 * object from the given values. The handle-taking constructor and update() only wrap values and a
 * handle that already exist, turning the type ordinal back into the enum. Equality and hashing use
 * the handle alone.
 */
package com.ralvaza.pgscmedia;

import java.util.Objects;

public class MediaAnnotation {

    public long handle;

    public byte[] data;

    public AnnotationType type;

    public int positionX;

    public int positionY;

    public enum AnnotationType {
        ANNOTYPE_CGM
    }

    private static native long createNative(byte[] data, int length, int type, int positionX, int positionY);

    public byte[] getData() {
        return this.data;
    }

    public AnnotationType getType() {
        return this.type;
    }

    public long getHandle() {
        return this.handle;
    }

    public int getPositionX() {
        return this.positionX;
    }

    public int getPositionY() {
        return this.positionY;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setType(AnnotationType annotationType) {
        this.type = annotationType;
    }

    public void setPositionX(int positionX) {
        this.positionX = positionX;
    }

    public void setPositionY(int positionY) {
        this.positionY = positionY;
    }

    public final void update(long handle, byte[] data, int type, int positionX, int positionY) {
        this.handle = handle;
        this.data = data;
        // type must be a valid AnnotationType ordinal; with ANNOTYPE_CGM as the only constant, any
        // value but 0 throws ArrayIndexOutOfBoundsException.
        this.type = AnnotationType.values()[type];
        this.positionX = positionX;
        this.positionY = positionY;
    }

    public MediaAnnotation(byte[] data, AnnotationType annotationType, int positionX, int positionY) {
        this.data = data;
        this.type = annotationType;
        this.positionX = positionX;
        this.positionY = positionY;
        // The handle is set last, after the fields; a null data or type throws
        // NullPointerException here before any native call.
        this.handle = createNative(data, data.length, annotationType.ordinal(), positionX, positionY);
    }

    public MediaAnnotation(long handle, byte[] data, int type, int positionX, int positionY) {
        this.handle = handle;
        this.data = data;
        this.type = AnnotationType.values()[type];
        this.positionX = positionX;
        this.positionY = positionY;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Two annotations with different payloads or positions still compare equal when they share
        // a native handle.
        if (this.handle == ((MediaAnnotation) o).handle) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.handle);
    }
}
