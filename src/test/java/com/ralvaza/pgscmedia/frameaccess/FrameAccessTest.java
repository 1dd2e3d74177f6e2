/*
 * Tests the wrappers around native handles for frames, conversion and KLV metadata. Ownership is a
 * recurring rule: an object made by create, a copy constructor or encode owns its handle and frees
 * it on release, while one wrapped around an existing handle or attached to one leaves that handle
 * alive. The metadata tests decode a KLV value into items keyed by MetadataItemId, check the
 * decoder's item cache, and encode items back into the same bytes.
 */
package com.ralvaza.pgscmedia.frameaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvaza.pgscmedia.VideoMediaFormat;
import com.ralvaza.pgscmedia.VideoMediaFormat.PixelFormat;
import com.ralvaza.pgscmedia.frameaccess.DecodedMetadataItem.MetadataItemId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import errors.NativeException;

@RunWith(RobolectricTestRunner.class)
public class FrameAccessTest {
    static final byte[] KEY = {6, 14, 43, 52, 2, 11, 1, 1, 14, 1, 3, 1, 1, 0, 0, 0};

    /**
     * Only pixel format and size vary between tests.
     */
    static VideoMediaFormat format(PixelFormat pixels, int width, int height) {
        return new VideoMediaFormat(0, pixels, 25f, width, height);
    }

    @Test
    public void framesAreMadeReadDuplicatedAndReleased() {
        int[] pixels = {1, 2, 3, 4, 5, 6};
        // Packed RGB holds one int per pixel, so 3x2 gives six ints in one plane with stride 3. A
        // last argument of 1 yields a key frame here.
        VideoFrameData frame = VideoFrameData.create(format(PixelFormat.PIXELS_RGB_PACKED, 3, 2), pixels,
                new int[] {0}, new int[] {3}, 40L, 1);
        assertEquals(3, frame.getWidth());
        assertEquals(2, frame.getHeight());
        assertEquals(PixelFormat.PIXELS_RGB_PACKED, frame.getPixelFormat());
        assertEquals(40L, frame.getTimestamp());
        assertTrue(frame.isKey());

        // The copy owns its own handle, so releasing the original twice leaves the copy readable.
        VideoFrameData copy = new VideoFrameData(frame);
        frame.release();
        frame.release();
        assertFalse(frame.isValid());
        assertEquals(40L, copy.getTimestamp());
        // This wrapper borrows the copy's handle, so releasing it leaves the copy intact.
        VideoFrameData borrowed = new VideoFrameData(copy.getHandle());
        borrowed.release();
        assertEquals(3, copy.getWidth());
        copy.release();
        assertFalse(copy.isValid());
        // Pixel data given as a String is refused.
        assertThrows(IllegalArgumentException.class, () -> VideoFrameData.create(format(PixelFormat.PIXELS_RGB, 1, 1),
                "pixels", new int[] {0}, new int[] {1}, 0L, 0));
    }

    @Test
    public void converterCopiesFramesIntoAnOutputArrayThatFollowsTheOutputSize() throws Exception {
        // NV21 at 4x2 holds 8 Y bytes at offset 0 and one interleaved row of 4 bytes at offset 8,
        // 12 in all.
        VideoMediaFormat nv21 = format(PixelFormat.PIXELS_NV21, 4, 2);
        VideoFrameConverter converter = new VideoFrameConverter(nv21);
        NativeByteArray output = (NativeByteArray) converter.getOutputArray();
        assertEquals(12, output.getByteSize());
        assertArrayEquals(new int[] {4, 4}, converter.getOutputStrides());
        assertArrayEquals(new int[] {0, 8}, converter.getOutputOffsets());

        byte[] pixels = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        converter.convert(VideoFrameData.create(nv21, pixels, new int[] {0, 8}, new int[] {4, 4}, 0L, 0));
        assertArrayEquals(pixels, output.bytes);
        // A frame whose format differs from the converter's input throws NativeException.
        assertThrows(NativeException.class, () -> converter.convert(VideoFrameData.create(format(PixelFormat.PIXELS_RGB, 4, 2),
                new byte[24], new int[] {0, 8, 16}, new int[] {4, 4, 4}, 0L, 0)));

        // Setting the size already in use returns false and keeps the same array. A new size
        // returns true and reallocates: 8x4 NV21 needs 32 + 16 = 48 bytes.
        assertFalse(converter.setScaleOutputSize(4, 2));
        assertSame(output, converter.getOutputArray());
        assertTrue(converter.setScaleOutputSize(8, 4));
        assertEquals(48, converter.getOutputArray().getByteSize());
        assertEquals(8, converter.getScaledOutputWidth());

        VideoFrameConverter packed = new VideoFrameConverter(format(PixelFormat.PIXELS_RGB_PACKED, 1920, 1080));
        // Packed RGB output is one int per pixel: 1920*1080 = 2073600 ints in one plane of stride
        // 1920.
        assertEquals(1920 * 1080, ((NativeIntArray) packed.getOutputArray()).ints.length);
        assertArrayEquals(new int[] {1920}, packed.getOutputStrides());
        assertThrows(IllegalArgumentException.class, () -> packed.getChannelCount(PixelFormat.PIXELS_YUYV));
    }

    @Test
    public void klvDataIsMadeReadDuplicatedAndReleasedByItsOwner() {
        KLVData data = new KLVData(KEY, new byte[] {13, 1, 5}, 77L);
        assertArrayEquals(KEY, data.getKey());
        assertArrayEquals(new byte[] {13, 1, 5}, data.getValue());
        assertEquals(77L, data.getTimestamp());

        KLVData copy = new KLVData(data);
        // A copy owns its handle, so releasing the original leaves the copy readable.
        assertTrue(copy.ownsNative);
        data.release();
        assertFalse(data.hasNativeHandle());
        assertEquals(77L, copy.getTimestamp());

        KLVData borrowed = new KLVData(copy.getNativeHandle(), true);
        // attach clears ownership even though the constructor asked for it, so release leaves the
        // handle alive and the copy still reads.
        borrowed.attach(copy.getNativeHandle());
        assertFalse(borrowed.ownsNative);
        borrowed.release();
        assertTrue(borrowed.hasNativeHandle());
        assertEquals(77L, copy.getTimestamp());
    }

    static byte[] uasValue(byte latitude) {
        // Items: sensor latitude (13), sensor longitude (14), sensor latitude again (13).
        return new byte[] {13, 4, 1, 2, 3, latitude, 14, 2, 9, 9, 13, 1, 42};
    }

    @Test
    public void metadataIsDecodedCachedAndEncodedBack() throws Exception {
        MediaMetadataDecoder decoder = new MediaMetadataDecoder();
        // uasValue(4) holds latitude 1, 2, 3, 4, then longitude 9, 9, then latitude 42. The
        // returned map has two entries, and its latitude is the later one.
        Map<MetadataItemId, DecodedMetadataItem> items = decoder.decodeItems(new KLVData(KEY, uasValue((byte) 4), 0L));
        assertEquals(2, items.size());
        assertArrayEquals(new byte[] {42}, (byte[]) items.get(MetadataItemId.METADATA_ITEMID_SENSOR_LATITUDE).getValue());
        assertArrayEquals(new byte[] {9, 9}, (byte[]) items.get(MetadataItemId.METADATA_ITEMID_SENSOR_LONGITUDE).getValue());
        // The decoder's cache keeps the first latitude, 1, 2, 3, 4.
        DecodedMetadataItem cached = decoder.getItem(MetadataItemId.METADATA_ITEMID_SENSOR_LATITUDE);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, (byte[]) cached.getValue());

        // Decoding again with another latitude leaves the cached item object in place.
        decoder.decodeItems(new KLVData(KEY, uasValue((byte) 8), 0L));
        assertSame(cached, decoder.getItems().get(MetadataItemId.METADATA_ITEMID_SENSOR_LATITUDE));

        // decodeKLV keeps every item, duplicate included, so encoding them back rebuilds all 13
        // bytes in order.
        DecodedMetadataItem[] decoded = MediaMetadataDecoder.decodeKLV(new KLVData(KEY, uasValue((byte) 4), 0L))
                .toArray(new DecodedMetadataItem[0]);
        KLVData encoded = MediaMetadataEncoder.encode(KEY, 0L, decoded);
        assertArrayEquals(KEY, encoded.getKey());
        assertArrayEquals(uasValue((byte) 4), encoded.getValue());
        assertTrue(encoded.ownsNative);

        // Release empties the cache and frees the cached items' handles, after which reading a
        // value throws.
        decoder.release();
        assertTrue(decoder.getItems().isEmpty());
        assertFalse(cached.hasNativeHandle());
        assertThrows(IllegalStateException.class, cached::getValue);
    }

    @Test
    public void itemsAreMadeFromNumbersStringsAndBytes() throws Exception {
        assertEquals(7, new DecodedMetadataItem(MetadataItemId.METADATA_ITEMID_WEAPON_LOAD, 7).getValue());
        assertEquals(7L, new DecodedMetadataItem(MetadataItemId.METADATA_ITEMID_UNIX_TIME_STAMP, 7L).getValue());
        // A float value reads back as the double 1.5.
        assertEquals(1.5, new DecodedMetadataItem(MetadataItemId.METADATA_ITEMID_SLANT_RANGE, 1.5f).getValue());
        assertEquals("HELM", new DecodedMetadataItem(MetadataItemId.METADATA_ITEMID_MISSION_ID, "HELM").getValue());
        DecodedMetadataItem bytes = new DecodedMetadataItem(MetadataItemId.METADATA_ITEMID_SENSOR_LATITUDE, new byte[] {1, 2});
        assertEquals(MetadataItemId.METADATA_ITEMID_SENSOR_LATITUDE, bytes.getItemId());
        // Unsupported value types and a null id are refused.
        assertThrows(IllegalArgumentException.class, () -> new DecodedMetadataItem(MetadataItemId.METADATA_ITEMID_MISSION_ID, new Object()));
        assertThrows(IllegalArgumentException.class, () -> DecodedMetadataItem.lookupNativeId(null));

        // Items are written as tag, length and value: latitude as 13, 2, 1, 2, then the mission id
        // as tag 3, length 4, then its four characters.
        KLVData packet = MediaMetadataEncoder.encode(KEY, 0L, new DecodedMetadataItem[] {bytes,
                new DecodedMetadataItem(MetadataItemId.METADATA_ITEMID_MISSION_ID, "HELM")});
        assertArrayEquals(new byte[] {13, 2, 1, 2, 3, 4, 'H', 'E', 'L', 'M'}, packet.getValue());
    }

    @Test
    public void onlyOwnedItemsAreFreedOnRelease() {
        DecodedMetadataItem owned = new DecodedMetadataItem(MetadataItemId.METADATA_ITEMID_MISSION_ID, "A");
        DecodedMetadataItem copy = new DecodedMetadataItem(owned);
        // A borrowed wrapper's release leaves the owner's value readable.
        DecodedMetadataItem borrowed = new DecodedMetadataItem(owned.getNativeHandle());
        borrowed.release();
        assertEquals("A", owned.getValue());

        // After attaching the copy's handle, releasing the owner leaves that handle alive, so the
        // copy still reads "A".
        owned.attach(copy.getNativeHandle());
        owned.release();
        assertEquals("A", copy.getValue());
        copy.release();
        assertFalse(copy.hasNativeHandle());

        // A wrapper around handle 0 reports no item id.
        DecodedMetadataItem unknown = new DecodedMetadataItem(0L);
        assertNull(unknown.getItemId());
    }
}
