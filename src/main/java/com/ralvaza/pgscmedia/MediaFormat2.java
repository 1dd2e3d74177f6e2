/*
 * Base for track formats, holding a track index and a format kind; the one-argument constructor
 * defaults the kind to FORMAT_KLV.
 */
package com.ralvaza.pgscmedia;

public class MediaFormat2 {
    public enum FormatKind {
        FORMAT_VIDEO,
        FORMAT_KLV
    }
    public final int index;
    public final FormatKind kind;

    public MediaFormat2(int index) {
        this.index = index;
        this.kind = FormatKind.FORMAT_KLV;
    }

    public MediaFormat2(FormatKind kind, int index) {
        this.index = index;
        this.kind = kind;
    }
}
