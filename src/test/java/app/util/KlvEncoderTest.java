/*
 * Checks KlvEncoder output byte by byte: the 16-byte HEADER key, a one-byte length, then
 * tag-length-value items for timestamp (tag 2), version (65), latitude (13), longitude (14), an
 * optional altitude (15) and a checksum (1). Further tests check that the PacketBuffer array is
 * kept while the packet size stays the same, and the checksum arithmetic itself.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.ralvaza.mobilevid.PacketBuffer;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class KlvEncoderTest {

    @Test
    public void encodesTheSensorPositionAsAChecksummedLocalSet() throws Exception {
        PacketBuffer packet = new PacketBuffer();
        KlvEncoder.encode(packet, new GeoPosition(45.0, -90.0, 100.0), null, null);

        // 16-byte key, one BER length byte, then timestamp 10, version 3, point 16, checksum 4.
        assertEquals(50, packet.length);
        assertArrayEquals(KlvEncoder.HEADER, Arrays.copyOf(packet.data, 16));
        // 17 header bytes plus this length of 33 give the packet length of 50.
        assertEquals(33, packet.data[16]);
        ByteBuffer value = ByteBuffer.wrap(packet.data, 17, 33);
        assertEquals(2, value.get());
        assertEquals(8, value.get());
        // The eight timestamp bytes are read past without a check.
        value.getLong();
        assertEquals(65, value.get());
        assertEquals(1, value.get());
        assertEquals(13, value.get());
        assertEquals(13, value.get());
        assertEquals(4, value.get());
        assertEquals(KlvEncoder.encodeLatitude(45.0), value.getInt());
        assertEquals(14, value.get());
        assertEquals(4, value.get());
        assertEquals(KlvEncoder.encodeLongitude(-90.0), value.getInt());
        assertEquals(15, value.get());
        assertEquals(2, value.get());
        assertEquals(KlvEncoder.encodeAltitude(100.0), value.getShort());
        assertEquals(1, value.get());
        assertEquals(2, value.get());
        // The checksum covers the first 48 bytes, that is, everything before its own two value
        // bytes, its tag and length included.
        assertEquals(KlvEncoder.checksum(packet.data, 48), value.getShort());
    }

    @Test
    public void omitsTheAltitudeItemAndReusesTheBufferOfTheSameSize() throws Exception {
        PacketBuffer packet = new PacketBuffer();
        KlvEncoder.encode(packet, new GeoPosition(10.0, 20.0), null, null);
        // Without altitude the four bytes of tag 15 are gone: the length is 29 and the total 46.
        assertEquals(46, packet.length);
        assertEquals(29, packet.data[16]);
        byte[] first = packet.data;

        KlvEncoder.encode(packet, new GeoPosition(11.0, 21.0), null, null);
        // A packet of the same 46-byte size reuses the array.
        assertSame(first, packet.data);
        assertEquals(KlvEncoder.checksum(packet.data, 44), ByteBuffer.wrap(packet.data, 44, 2).getShort());

        KlvEncoder.encode(packet, new GeoPosition(11.0, 21.0, 5.0), null, null);
        // The 50-byte packet no longer fits, so a new array of exactly 50 bytes replaces it.
        assertNotSame(first, packet.data);
        assertEquals(50, packet.data.length);
    }

    @Test
    public void checksumAddsEvenBytesAsHighAndOddBytesAsLowHalves() {
        // Byte 1 at an even index counts as the high half and byte 2 at an odd index as the low
        // half, giving 0x0102.
        assertEquals(0x0102, KlvEncoder.checksum(new byte[] {1, 2}, 2));
        // 0xff00 + 0x00fe + 0x0100 wraps past 0xffff to 0x00fe.
        assertEquals(0x00fe, KlvEncoder.checksum(new byte[] {(byte) 0xff, (byte) 0xfe, 1}, 3));
    }
}
