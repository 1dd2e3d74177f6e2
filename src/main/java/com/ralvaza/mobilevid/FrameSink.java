package com.ralvaza.mobilevid;

/**
 * Callbacks arrive on the director's render thread with its GL context current.
 */
public interface FrameSink {
    void onSizeChanged(int w, int h);
    void onPreFrame ();
    void onFrame(int textureId, long timestamp, float[] textureMatrix);
    void onRelease(); // Called pre-release of parent context.
}
