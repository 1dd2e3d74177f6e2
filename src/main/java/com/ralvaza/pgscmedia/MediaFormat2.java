package com.ralvaza.pgscmedia;

public class MediaFormat2 {
    public enum FormatKind {
        FORMAT_VIDEO,
        FORMAT_KLV
    }
    public final int index;
    public final FormatKind kind;

    /**
     * This constructor always sets the kind to FORMAT_KLV, whatever track the index refers to.
     */
    public MediaFormat2(int i) {
        this.index = i;
        this.kind = FormatKind.FORMAT_KLV;
    }

    public MediaFormat2(FormatKind kind, int i) {
        this.index = i;
        this.kind = kind;
    }
}
