/*
 * Serialises a binary packet into a PacketBuffer: the HEADER bytes, one payload length byte, then
 * tag-length-value items for a timestamp, a version, optional sensor, frame centre and corner
 * points, and a trailing checksum. encode computes the exact size first and reallocates data only
 * when that size changes. It then writes in place through ArrayOutputStream wrapped in a
 * big-endian DataOutputStream. writePoint emits latitude and longitude as 4-byte scaled ints, and
 * altitude as a 2-byte scaled short only when it is not NaN.
 */
package app.util;

import com.ralvaza.mobilevid.PacketBuffer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class KlvEncoder {
    public static final byte[] HEADER = {6, 14, 43, 52, 2, 11, 1, 1, 14, 1, 3, 1, 1, 0, 0, 0};
    public static final int HEADER_LENGTH = 12;
    public static final long MONOTONIC_BASE_MICROS;
    public static final byte TAG_CORNER_LATITUDE = 82;
    public static final byte TAG_SENSOR_LATITUDE = 13;
    public static final byte TAG_FRAME_CENTER_LATITUDE = 23;
    public static final byte TAG_VERSION = 65;
    public static final byte TAG_CHECKSUM = 1;
    public static final byte TAG_TIMESTAMP = 2;
    public static final long WALL_CLOCK_BASE_MICROS;

    // Writes into a fixed byte array
    public static class ArrayOutputStream extends OutputStream {
        public final byte[] data;
        public int position;

        public ArrayOutputStream(byte[] data) {
            this.data = data;
        }

        @Override
        public void write(int value) {
            // Nothing grows the array: encode sizes it exactly, so a write past its end throws
            // ArrayIndexOutOfBoundsException.
            this.data[this.position++] = (byte) value;
        }

        @Override
        public void write(byte[] bytes, int offset, int length) {
            System.arraycopy(bytes, offset, this.data, this.position, length);
            this.position += length;
        }
    }

    static {
        // Both bases are taken once at class load; encode adds monotonic elapsed time to the
        // wall-clock base, so timestamps keep advancing steadily even if the system clock is
        // changed later.
        WALL_CLOCK_BASE_MICROS = System.currentTimeMillis() * 1000;
        MONOTONIC_BASE_MICROS = System.nanoTime() / 1000;
    }

    // Bytes at even offsets are summed as high bytes, odd offsets as low bytes
    public static short checksum(byte[] data, int length) {
        int sum = 0;
        for (int index = 0; index < length; index++) {
            // Index 0 is shifted by 8 and index 1 by 0, so the sum adds big-endian 16-bit words;
            // e.g. bytes 01 02 03 give 0x0100 + 0x02 + 0x0300 = 0x0402, kept to 16 bits.
            sum += 65535 & ((data[index] & 255) << (((index + 1) % 2) * 8));
        }
        return (short) (sum & 65535);
    }

    public static short encodeAltitude(double altitude) {
        // Offsets by 900 and scales, truncating toward zero: 100 gives 1000 × 3.2932160804 =
        // 3293.2, stored as 3293; results beyond the short range wrap because the cast narrows
        // through int.
        return (short) ((altitude + 900.0d) * 3.2932160804d);
    }

    public static int encodeLatitude(double latitude) {
        // Truncates toward zero: 45.0 gives 1073741823.4995, stored as 1073741823.
        return (int) (latitude * 2.38609294111E7d);
    }

    public static int encodeLongitude(double longitude) {
        return (int) (longitude * 1.19304647056E7d);
    }

    public static void encode(PacketBuffer packetBuffer, GeoPosition sensorPosition, GeoPosition centerPosition, GeoPosition[] cornerPositions) throws IOException {
        int size;
        int centerSize;
        long elapsedMicros = (System.nanoTime() / 1000) - MONOTONIC_BASE_MICROS;
        long timestamp = elapsedMicros + WALL_CLOCK_BASE_MICROS;
        // Item sizes: timestamp and version 13, each point 12 (16 with altitude), checksum 4
        if (sensorPosition != null) {
            if (!Double.isNaN(sensorPosition.altitude)) {
                size = 29;
            } else {
                size = 25;
            }
        } else {
            size = 13;
        }
        if (centerPosition != null) {
            centerSize = 12;
        } else {
            centerSize = 0;
        }
        // Corners reserve a fixed 48 bytes, four points of 12, and the centre a fixed 12, so those
        // points must have NaN altitude and exactly four corners must be passed for the writes to
        // fill the array exactly.
        int valueLength = size + centerSize;
        if (cornerPositions != null) {
            valueLength += 48;
        }
        int payloadLength = valueLength + 4;
        // Adds the header and the single length byte; with sensor altitude, centre and corners: 29
        // + 12 + 48 = 89, payload 93, total 93 + 16 + 1 = 110.
        int length = payloadLength + HEADER.length + 1;
        if (packetBuffer.length != length) {
            packetBuffer.data = new byte[length];
            packetBuffer.length = length;
        }
        DataOutputStream dataOutputStream = new DataOutputStream(new ArrayOutputStream(packetBuffer.data));
        dataOutputStream.write(HEADER, 0, HEADER.length);
        // write keeps only the low 8 bits of payloadLength; the largest sum reachable here is 93.
        dataOutputStream.write(payloadLength);
        dataOutputStream.write(TAG_TIMESTAMP);
        dataOutputStream.write(8);
        dataOutputStream.writeLong(timestamp);
        dataOutputStream.write(TAG_VERSION);
        dataOutputStream.write(1);
        dataOutputStream.write(13);
        if (sensorPosition != null) {
            writePoint(dataOutputStream, TAG_SENSOR_LATITUDE, sensorPosition);
        }
        if (centerPosition != null) {
            writePoint(dataOutputStream, TAG_FRAME_CENTER_LATITUDE, centerPosition);
        }
        if (cornerPositions != null) {
            int tag = TAG_CORNER_LATITUDE;
            for (GeoPosition corner : cornerPositions) {
                writePoint(dataOutputStream, tag, corner);
                // Each corner advances the tag by 2, so four corners use latitude and longitude
                // tags 82 through 89.
                tag += 2;
            }
        }
        dataOutputStream.write(TAG_CHECKSUM);
        dataOutputStream.write(2);
        // The checksum tag and its length byte are written before this call because the sum covers
        // every byte up to the 2-byte value itself.
        dataOutputStream.writeShort(checksum(packetBuffer.data, packetBuffer.length - 2));
        dataOutputStream.flush();
    }

    public static void writePoint(DataOutputStream dataOutputStream, int tag, GeoPosition geoPosition) throws IOException {
        dataOutputStream.write(tag);
        dataOutputStream.write(4);
        dataOutputStream.writeInt(encodeLatitude(geoPosition.latitude));
        dataOutputStream.write(tag + 1);
        dataOutputStream.write(4);
        dataOutputStream.writeInt(encodeLongitude(geoPosition.longitude));
        if (!Double.isNaN(geoPosition.altitude)) {
            dataOutputStream.write(tag + 2);
            dataOutputStream.write(2);
            dataOutputStream.writeShort(encodeAltitude(geoPosition.altitude));
        }
    }
}
