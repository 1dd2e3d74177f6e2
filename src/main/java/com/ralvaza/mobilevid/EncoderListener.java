package com.ralvaza.mobilevid;

/**
 * Errors of a running encoder; called from the encoder's muxer thread.
 */
public interface EncoderListener {
    /**
     * Runs on the muxer thread; post any UI work to the main thread.
     */
    void onNetworkError(String message);
    void onFatalError(String message);
    void onRecordingError(String message);
}
