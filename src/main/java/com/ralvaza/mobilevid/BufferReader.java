package com.ralvaza.mobilevid;

public interface  BufferReader {
    /**
     * Receives a buffer of data as specified by the given packet. Ideally this should be able
     * to reuse the existing byte array if it is equal or larger than the requested size, or
     * allocate a new/larger one if necessary. This may need to be done in a tight loop, so avoid
     * doing unnecessary allocations or long pauses.
     * @param pos Optional position to start reading from
     * @param pkt Packet to write the buffer into
     */
    long read (long pos, PacketBuffer pkt);
}
