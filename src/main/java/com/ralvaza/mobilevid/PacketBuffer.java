/*
 * Reusable byte array plus the count of valid bytes, starting null and empty.
 */
package com.ralvaza.mobilevid;

public class PacketBuffer {
    public byte[] data;
    public int length;

    public PacketBuffer () {
        data = null;
        length = 0;
    }
}
