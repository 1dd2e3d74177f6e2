package com.ralvaza.mobilevid;

/**
 * Video size, frame rate and bit rate of an encoder, with the listener for its errors and the
 * reader that supplies its KLV packets.
 */
public class EncoderConfig {
    public final int width;
    public final int height;
    public final int fps;
    public final int bitrate;
    public final EncoderListener listener;
    public final BufferReader reader;

    /**
     * Values are stored as given; nothing here checks that sizes and rates are positive.
     */
    public EncoderConfig(int width, int height, int fps, int bitrate, EncoderListener listener, BufferReader reader) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
        this.listener = listener;
        this.reader = reader;
    }
}
