/*
 * Test-host stand-in for the native media engine behind com.ralvaza.pgscmedia (libraries
 * pgscmediajni and the ffmpeg-based ones), which cannot be had here; its nested classes are
 * Robolectric shadows of each class's natives. Every native object is a Java object in one table
 * under its handle; the engine stores what it is given and returns it. It decodes and encodes no
 * video (an engine is not rebuilt): a processor delivers no frames and reports no tracks. The key
 * check PGSCMediaInitNative refuses every call. The multiplexer writes each KLV item to its output
 * channel as key, BER length and value, and counts video frames without writing them. The metadata
 * decoder splits a KLV value into local-set items (BER-OID tag, BER length, bytes) whose id is the
 * tag; the encoder writes items back the same way. The converter copies a frame whose pixel format
 * is the output format and refuses other pairs.
 */
package stubs.shadows;

import com.ralvaza.pgscmedia.KLVEncodingFormat;
import com.ralvaza.pgscmedia.MediaAnnotation;
import com.ralvaza.pgscmedia.MediaAnnotations;
import com.ralvaza.pgscmedia.MediaFormat2;
import com.ralvaza.pgscmedia.MediaMultiplexer;
import com.ralvaza.pgscmedia.MediaProcessor;
import com.ralvaza.pgscmedia.VideoEncodingFormat;
import com.ralvaza.pgscmedia.VideoMediaFormat;
import com.ralvaza.pgscmedia.frameaccess.DecodedMetadataItem;
import com.ralvaza.pgscmedia.frameaccess.KLVData;
import com.ralvaza.pgscmedia.frameaccess.MediaMetadataDecoder;
import com.ralvaza.pgscmedia.frameaccess.MediaMetadataEncoder;
import com.ralvaza.pgscmedia.frameaccess.NativeArray;
import com.ralvaza.pgscmedia.frameaccess.NativeByteArray;
import com.ralvaza.pgscmedia.frameaccess.NativeIntArray;
import com.ralvaza.pgscmedia.frameaccess.VideoFrameConverter;
import com.ralvaza.pgscmedia.frameaccess.VideoFrameData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import consumers.AnnotationConsumer;
import consumers.KLVConsumer;
import consumers.MediaConsumer;
import consumers.StatusUpdateConsumer;
import consumers.VideoConsumer;
import errors.NativeException;
import exceptions.MediaException;

/**
 * Keeps engine objects as plain Java objects in OBJECTS under handles from NEXT_HANDLE, which
 * starts at 0x1000 and only grows, so no created handle is 0, the value mediaVideoFrame takes as
 * no frame. Destroy calls remove them, and get casts without checking, so a freed handle mostly
 * gives a NullPointerException and a wrong-kind one a ClassCastException in the shadow method. A
 * multiplexer takes tracks only before openNative and up to setNumTracksNative's count, and a
 * converter copies only into the array whose handle setOutputArrayNative last gave it. Duplicated
 * KLV packets and frames share their arrays with the source.
 */
public final class PgscMediaEngine {
    public static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();
    public static final AtomicLong NEXT_HANDLE = new AtomicLong(0x1000);
    /** Key of the UAS local set (MISB ST 0601), used when the encoder is given none. */
    public static final byte[] UAS_LOCAL_SET_KEY = {6, 14, 43, 52, 2, 11, 1, 1, 14, 1, 3, 1, 1, 0, 0, 0};

    public static long put(Object object) {
        long handle = NEXT_HANDLE.getAndIncrement();
        OBJECTS.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(long handle) {
        return (T) OBJECTS.get(handle);
    }

    public static void writeBerLength(ByteArrayOutputStream out, int length) {
        if (length < 128) {
            out.write(length);
            return;
        }
        int bytes = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
        out.write(0x80 | bytes);
        for (int i = bytes - 1; i >= 0; i--) {
            out.write(length >>> (8 * i));
        }
    }

    public static void writeOid(ByteArrayOutputStream out, int tag) {
        int groups = 1;
        while (groups < 5 && (tag >>> (7 * groups)) != 0) {
            groups++;
        }
        for (int i = groups - 1; i >= 0; i--) {
            out.write(((tag >>> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
        }
    }

    public static class VideoFormat {
        public final int index, pixelFormat, width, height;

        VideoFormat(int index, int pixelFormat, int width, int height) {
            this.index = index;
            this.pixelFormat = pixelFormat;
            this.width = width;
            this.height = height;
        }
    }

    public static class Klv {
        public final byte[] key, value;
        public final long timestamp;

        Klv(byte[] key, byte[] value, long timestamp) {
            this.key = key;
            this.value = value;
            this.timestamp = timestamp;
        }
    }

    public static class Item {
        public final int id;
        public final Object value;

        Item(int id, Object value) {
            this.id = id;
            this.value = value;
        }

        byte[] bytes() {
            if (value instanceof byte[]) {
                return (byte[]) value;
            } else if (value instanceof String) {
                return ((String) value).getBytes(StandardCharsets.UTF_8);
            } else if (value instanceof Integer) {
                return ByteBuffer.allocate(4).putInt((Integer) value).array();
            } else if (value instanceof Long) {
                return ByteBuffer.allocate(8).putLong((Long) value).array();
            }
            return ByteBuffer.allocate(8).putDouble((Double) value).array();
        }
    }

    @Implements(MediaProcessor.class)
    public static class ShadowMediaProcessor {
        public static class Processor {
            public final String source;
            public final boolean streaming;
            public final long annotations = put(new ArrayList<Long>());
            public boolean processing, frameDiscard, bufferDiscard;
            public float rate = 1.0f;
            public long time, stopTime = -1;
            public final Map<String, Object> consumers = new ConcurrentHashMap<>();

            Processor(String source, boolean streaming) {
                this.source = source;
                this.streaming = streaming;
            }
        }

        /** The key last handed to the key check: the object, or the bytes of a buffer. */
        public static Object lastKey;

        @Implementation
        protected static void PGSCMediaInitNative(Object obj, boolean z, int offset, int length) throws MediaException {
            lastKey = z ? Arrays.copyOfRange((byte[]) obj, offset, offset + length) : obj;
            throw new MediaException("Media engine key refused");
        }

        @Implementation
        protected static long createFromFileNative(String path) {
            return put(new Processor(path, false));
        }

        @Implementation
        protected static long createFromProcessorNative(long handle) {
            Processor peer = get(handle);
            return put(new Processor(peer.source, peer.streaming));
        }

        @Implementation
        protected static long createFromRtspNative(String url, int i, int i1, int i2, String path) {
            return put(new Processor(url, true));
        }

        @Implementation
        protected static long createFromSrtNative(String host, int port, String passphrase, int i1, int i2, int i3, String path) {
            return put(new Processor(host + ":" + port, true));
        }

        @Implementation
        protected static long createFromStreamNative(String host, int port, int i1, int i2, int i3, String path, String str1) {
            return put(new Processor(host + ":" + port, true));
        }

        @Implementation
        protected static void destroyProcessorNative(long handle) {
            Processor processor = (Processor) OBJECTS.remove(handle);
            OBJECTS.remove(processor.annotations);
        }

        @Implementation
        protected static long getAnnotationsNative(long handle) {
            return ((Processor) get(handle)).annotations;
        }

        @Implementation
        protected static float getBitRateNative(long handle) {
            return 0f;
        }

        @Implementation
        protected static long getDurationNative(long handle) {
            return 0L;
        }

        @Implementation
        protected static boolean getFrameDiscardEnabledNative(long handle) {
            return ((Processor) get(handle)).frameDiscard;
        }

        @Implementation
        protected static float getFrameRateNative(long handle) {
            return 0f;
        }

        @Implementation
        protected static float getRateNative(long handle) {
            return ((Processor) get(handle)).rate;
        }

        @Implementation
        protected static long getTimeNative(long handle) {
            return ((Processor) get(handle)).time;
        }

        @Implementation
        protected static MediaFormat2[] getTrackInfoNative(long handle) {
            return new MediaFormat2[0];
        }

        @Implementation
        protected static String getVersionNative() {
            return "stand-in";
        }

        @Implementation
        protected static boolean isProcessingNative(long handle) {
            return ((Processor) get(handle)).processing;
        }

        @Implementation
        protected static boolean isStreamingBufferDiscardEnabledNative(long handle) {
            return ((Processor) get(handle)).bufferDiscard;
        }

        @Implementation
        protected static boolean isStreamingNative(long handle) {
            return ((Processor) get(handle)).streaming;
        }

        @Implementation
        protected static void prefetchNative(long handle) {
            // Nothing to read ahead.
        }

        @Implementation
        protected static void setFrameDiscardEnabledNative(long handle, boolean enabled) {
            ((Processor) get(handle)).frameDiscard = enabled;
        }

        @Implementation
        protected static void setKLVConsumerNative(long handle, int i, KLVConsumer klvConsumer, KLVData data) {
            ((Processor) get(handle)).consumers.put("klv" + i, klvConsumer);
        }

        @Implementation
        protected static boolean setMediaConsumerNative(long handle, int mediaType, MediaConsumer mediaConsumer) {
            ((Processor) get(handle)).consumers.put("media" + mediaType, mediaConsumer);
            return true;
        }

        @Implementation
        protected static void setRateNative(long handle, float rate) {
            ((Processor) get(handle)).rate = rate;
        }

        @Implementation
        protected static void setStatusUpdateConsumerNative(long handle, StatusUpdateConsumer statusUpdateConsumer) {
            ((Processor) get(handle)).consumers.put("status", statusUpdateConsumer);
        }

        @Implementation
        protected static boolean setStopTimeNative(long handle, long time) {
            ((Processor) get(handle)).stopTime = time;
            return true;
        }

        @Implementation
        protected static void setStreamingBufferDiscardEnabledNative(long handle, boolean enabled) {
            ((Processor) get(handle)).bufferDiscard = enabled;
        }

        @Implementation
        protected static long setTimeNative(long handle, long time) {
            ((Processor) get(handle)).time = time;
            return time;
        }

        @Implementation
        protected static void setVideoConsumerNative(long handle, int i, VideoConsumer videoConsumer, VideoFrameData frame) {
            ((Processor) get(handle)).consumers.put("video" + i, videoConsumer);
        }

        @Implementation
        protected static void startNative(long handle) {
            ((Processor) get(handle)).processing = true;
        }

        @Implementation
        protected static void stopNative(long handle) {
            ((Processor) get(handle)).processing = false;
        }
    }

    @Implements(MediaAnnotation.class)
    public static class ShadowMediaAnnotation {
        public static class Annotation {
            public byte[] data;
            public final int type;
            public int x, y;

            Annotation(byte[] data, int type, int x, int y) {
                this.data = data;
                this.type = type;
                this.x = x;
                this.y = y;
            }
        }

        @Implementation
        protected static long createNative(byte[] data, int length, int type, int positionX, int positionY) {
            return put(new Annotation(Arrays.copyOf(data, length), type, positionX, positionY));
        }
    }

    @Implements(MediaAnnotations.class)
    public static class ShadowMediaAnnotations {
        /** The annotation when it is in the list, else null. */
        static ShadowMediaAnnotation.Annotation listed(long handle, long annotationHandle) {
            return ((List<?>) get(handle)).contains(annotationHandle) ? get(annotationHandle) : null;
        }

        @Implementation
        protected static long addAnnotationNative(long handle, byte[] data, int length, int type, int positionX, int positionY) {
            long annotation = ShadowMediaAnnotation.createNative(data, length, type, positionX, positionY);
            List<Long> list = get(handle);
            list.add(annotation);
            return annotation;
        }

        @Implementation
        protected static boolean deleteAnnotationNative(long handle, long annotationHandle, boolean z) {
            List<Long> list = get(handle);
            OBJECTS.remove(annotationHandle);
            return list.remove(annotationHandle);
        }

        @Implementation
        protected static MediaAnnotation[] getCurrentAnnotationsNative(long handle) {
            List<Long> list = get(handle);
            MediaAnnotation[] result = new MediaAnnotation[list.size()];
            for (int i = 0; i < result.length; i++) {
                ShadowMediaAnnotation.Annotation a = get(list.get(i));
                result[i] = new MediaAnnotation(list.get(i), a.data, a.type, a.x, a.y);
            }
            return result;
        }

        @Implementation
        protected static boolean modifyAnnotationNative(long handle, long annotationHandle, byte[] data, int length, boolean z) {
            ShadowMediaAnnotation.Annotation a = listed(handle, annotationHandle);
            if (a == null) {
                return false;
            }
            a.data = Arrays.copyOf(data, length);
            return true;
        }

        @Implementation
        protected static boolean moveAnnotationNative(long handle, long annotationHandle, int positionX, int positionY, boolean z) {
            ShadowMediaAnnotation.Annotation a = listed(handle, annotationHandle);
            if (a == null) {
                return false;
            }
            a.x = positionX;
            a.y = positionY;
            return true;
        }

        @Implementation
        protected static void setConsumerNative(long handle, AnnotationConsumer consumer) {
            // Annotations change only through the calls above.
        }
    }

    @Implements(MediaMultiplexer.class)
    public static class ShadowMediaMultiplexer {
        public static class Mux {
            public WritableByteChannel channel;
            public int trackCount = Integer.MAX_VALUE;
            public int tracks;
            public int frames;
            public boolean open;
        }

        @Implementation
        protected static long createNative() {
            return put(new Mux());
        }

        @Implementation
        protected static void destroyNative(long handle) {
            OBJECTS.remove(handle);
        }

        @Implementation
        protected static void mediaKLVData(long handle, long dataHandle) throws IOException {
            Mux mux = get(handle);
            Klv klv = get(dataHandle);
            if (mux == null || klv == null || mux.channel == null) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(klv.key);
            writeBerLength(out, klv.value.length);
            out.write(klv.value);
            mux.channel.write(ByteBuffer.wrap(out.toByteArray()));
        }

        @Implementation
        protected static void mediaVideoFrame(long handle, long frameHandle) {
            Mux mux = get(handle);
            if (mux != null && frameHandle != 0) {
                mux.frames++;
            }
        }

        @Implementation
        protected static void openNative(long handle) {
            ((Mux) get(handle)).open = true;
        }

        public static boolean addTrack(long handle, long... formatHandles) {
            Mux mux = get(handle);
            if (mux == null || mux.open || mux.tracks >= mux.trackCount) {
                return false;
            }
            for (long format : formatHandles) {
                if (!OBJECTS.containsKey(format)) {
                    return false;
                }
            }
            mux.tracks++;
            return true;
        }

        @Implementation
        protected static boolean setKLVTrackNative(long handle, long formatHandle) {
            return addTrack(handle, formatHandle);
        }

        @Implementation
        protected static void setNumTracksNative(long handle, int count) {
            ((Mux) get(handle)).trackCount = count;
        }

        @Implementation
        protected static void setOutputSinkNative(long handle, WritableByteChannel channel) {
            ((Mux) get(handle)).channel = channel;
        }

        @Implementation
        protected static boolean setVideoTrackNative(long handle, long mediaFormatHandle, long encodingFormatHandle) {
            return addTrack(handle, mediaFormatHandle, encodingFormatHandle);
        }
    }

    @Implements(KLVEncodingFormat.class)
    public static class ShadowKLVEncodingFormat {
        @Implementation
        protected static long createNative(int index, boolean enabled) {
            return put(new int[] {index});
        }

        @Implementation
        public static void destroyNative(long handle) {
            OBJECTS.remove(handle);
        }
    }

    @Implements(VideoMediaFormat.class)
    public static class ShadowVideoMediaFormat {
        @Implementation
        protected static long createNative(int index, int pixelFormat, float frameRate, int width, int height) {
            return put(new VideoFormat(index, pixelFormat, width, height));
        }

        @Implementation
        public static void destroyNative(long handle) {
            OBJECTS.remove(handle);
        }
    }

    @Implements(VideoEncodingFormat.class)
    public static class ShadowVideoEncodingFormat extends ShadowVideoMediaFormat {
        @Implementation
        protected static long createNative(int index, int pixelFormat, float frameRate, int width, int height, int gopSize, float quality) {
            return put(new VideoFormat(index, pixelFormat, width, height));
        }

        @Implementation
        public static void destroyNative(long handle) {
            OBJECTS.remove(handle);
        }
    }

    @Implements(KLVData.class)
    public static class ShadowKLVData {
        @Implementation
        protected static byte[] getKeyNative(long handle) {
            return ((Klv) get(handle)).key;
        }

        @Implementation
        protected static byte[] getValueNative(long handle) {
            return ((Klv) get(handle)).value;
        }

        @Implementation
        protected static long createNative(byte[] key, byte[] value, int size, long timestamp) {
            return put(new Klv(key.clone(), Arrays.copyOf(value, size), timestamp));
        }

        @Implementation
        protected static void destroyNative(long handle) {
            OBJECTS.remove(handle);
        }

        @Implementation
        protected static long duplicateNative(long handle) {
            Klv klv = get(handle);
            return put(new Klv(klv.key, klv.value, klv.timestamp));
        }

        @Implementation
        protected static long getTimesampNative(long handle) {
            return ((Klv) get(handle)).timestamp;
        }
    }

    @Implements(MediaMetadataDecoder.class)
    public static class ShadowMediaMetadataDecoder {
        @Implementation
        protected static long createNative() {
            return put(new ArrayList<Long>());
        }

        @Implementation
        protected static void destroyNative(long handle) {
            clearNative(handle);
            OBJECTS.remove(handle);
        }

        /**
         * The local-set items of the packet's value: BER-OID tag, BER length, bytes.
         */
        public static DecodedMetadataItem[] decode(long dataHandle, List<Long> owner) {
            byte[] value = ((Klv) get(dataHandle)).value;
            ByteBuffer in = ByteBuffer.wrap(value);
            List<DecodedMetadataItem> items = new ArrayList<>();
            while (in.hasRemaining()) {
                int tag = 0;
                int b;
                do {
                    b = in.get() & 0xff;
                    tag = (tag << 7) | (b & 0x7f);
                } while ((b & 0x80) != 0);
                int length = in.get() & 0xff;
                if (length >= 0x80) {
                    int bytes = length & 0x7f;
                    length = 0;
                    for (int i = 0; i < bytes; i++) {
                        length = (length << 8) | (in.get() & 0xff);
                    }
                }
                byte[] bytes = new byte[length];
                in.get(bytes);
                long item = put(new Item(tag, bytes));
                if (owner != null) {
                    owner.add(item);
                }
                items.add(new DecodedMetadataItem(item));
            }
            return items.toArray(new DecodedMetadataItem[0]);
        }

        @Implementation
        protected static DecodedMetadataItem[] decodeKLVNative(long dataHandle, boolean exactFloat) {
            return decode(dataHandle, null);
        }

        @Implementation
        protected static DecodedMetadataItem[] decodeKLVNative(long decoderHandle, long dataHandle) {
            return decode(dataHandle, get(decoderHandle));
        }

        @Implementation
        protected static void setStructuredItemDecodeEnabledNative(long handle, boolean enabled) {
            // Items are always given as their bytes.
        }

        @Implementation
        protected static void clearNative(long handle) {
            List<Long> items = get(handle);
            for (Long item : items) {
                OBJECTS.remove(item);
            }
            items.clear();
        }
    }

    @Implements(MediaMetadataEncoder.class)
    public static class ShadowMediaMetadataEncoder {
        @Implementation
        protected static long encodeKLVNative(byte[] target, long options, long[] itemHandles) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (long handle : itemHandles) {
                Item item = get(handle);
                byte[] bytes = item.bytes();
                writeOid(out, item.id);
                writeBerLength(out, bytes.length);
                out.write(bytes, 0, bytes.length);
            }
            return put(new Klv(target != null ? target : UAS_LOCAL_SET_KEY, out.toByteArray(), 0L));
        }
    }

    @Implements(NativeArray.class)
    public static class ShadowNativeArray {
        @Implementation
        protected static int getOffsetNative(long nativeAddress) {
            return 0;
        }
    }

    @Implements(NativeByteArray.class)
    public static class ShadowNativeByteArray {
        @Implementation
        protected static byte[] createByteArrayNative(int length) {
            return new byte[length];
        }

        @Implementation
        protected static long setupNativeArrayNative(byte[] array) {
            return put(array);
        }

        @Implementation
        protected static void flushNativeChangesNative(byte[] array, long nativeAddress) {
            // The engine writes into the Java array itself.
        }

        @Implementation
        protected static void destroyNativeArrayNative(byte[] array, long nativeAddress) {
            OBJECTS.remove(nativeAddress);
        }
    }

    @Implements(NativeIntArray.class)
    public static class ShadowNativeIntArray {
        @Implementation
        protected static int[] createIntArrayNative(int length) {
            return new int[length];
        }

        @Implementation
        protected static long setupNativeArrayNative(int[] array) {
            return put(array);
        }

        @Implementation
        protected static void flushNativeChangesNative(int[] array, long nativeAddress) {
            // The engine writes into the Java array itself.
        }

        @Implementation
        protected static void destroyNativeArrayNative(int[] array, long nativeAddress) {
            OBJECTS.remove(nativeAddress);
        }
    }

    @Implements(VideoFrameData.class)
    public static class ShadowVideoFrameData {
        public static class Frame {
            public final VideoFormat format;
            public final Object data;
            public final int[] offsets, strides;
            public final long timestamp;
            public final boolean key;

            Frame(VideoFormat format, Object data, int[] offsets, int[] strides, long timestamp, boolean key) {
                this.format = format;
                this.data = data;
                this.offsets = offsets;
                this.strides = strides;
                this.timestamp = timestamp;
                this.key = key;
            }
        }

        @Implementation
        protected static long createNativeBytes(long mediaFormat, byte[] data, int[] offsets, int[] strides, long timestamp, int syncLevel) {
            return put(new Frame(get(mediaFormat), data.clone(), offsets.clone(), strides.clone(), timestamp, syncLevel > 0));
        }

        @Implementation
        protected static long createNativeInts(long mediaFormat, int[] data, int offset, int stride, long timestamp, int syncLevel) {
            return put(new Frame(get(mediaFormat), data.clone(), new int[] {offset}, new int[] {stride}, timestamp, syncLevel > 0));
        }

        @Implementation
        protected static long duplicateNative(long handle) {
            Frame f = get(handle);
            return put(new Frame(f.format, f.data, f.offsets, f.strides, f.timestamp, f.key));
        }

        @Implementation
        protected static void destroyDuplicateNative(long handle) {
            OBJECTS.remove(handle);
        }

        @Implementation
        protected static void destroyUserNative(long handle) {
            OBJECTS.remove(handle);
        }

        @Implementation
        protected static int getHeightNative(long handle) {
            return ((Frame) get(handle)).format.height;
        }

        @Implementation
        protected static int getPixelFormatNative(long handle) {
            return ((Frame) get(handle)).format.pixelFormat;
        }

        @Implementation
        protected static int getWidthNative(long handle) {
            return ((Frame) get(handle)).format.width;
        }

        @Implementation
        protected static long getTimestampNative(long handle) {
            return ((Frame) get(handle)).timestamp;
        }

        @Implementation
        protected static boolean isKeyNative(long handle) {
            return ((Frame) get(handle)).key;
        }
    }

    @Implements(VideoFrameConverter.class)
    public static class ShadowVideoFrameConverter {
        public static class Converter {
            public final int outputFormat;
            public int width, height;
            public long outputAddress;

            Converter(VideoFormat input, int outputFormat) {
                this.outputFormat = outputFormat;
                this.width = input.width;
                this.height = input.height;
            }

            /** Plane strides in bytes of the output format at the output size. */
            int[] strides() {
                switch (VideoMediaFormat.PixelFormat.values()[outputFormat]) {
                    case PIXELS_RGB:
                        return new int[] {width, width, width};
                    case PIXELS_YUV_420:
                    case PIXELS_YUV_422J:
                        return new int[] {width, width / 2, width / 2};
                    case PIXELS_NV21:
                        return new int[] {width, width};
                    case PIXELS_RGB_PACKED:
                        return new int[] {width * 4};
                    default:
                        return new int[] {width * 3};
                }
            }

            /** Plane sizes in bytes: 4:2:0 formats have half as many chroma rows. */
            int[] planes() {
                int[] planes = strides();
                VideoMediaFormat.PixelFormat format = VideoMediaFormat.PixelFormat.values()[outputFormat];
                boolean halfRows = format == VideoMediaFormat.PixelFormat.PIXELS_YUV_420
                        || format == VideoMediaFormat.PixelFormat.PIXELS_NV21;
                for (int i = 0; i < planes.length; i++) {
                    planes[i] *= (i > 0 && halfRows) ? height / 2 : height;
                }
                return planes;
            }
        }

        @Implementation
        protected static long createNative(long inputFormat, int outputFormat) {
            return put(new Converter(get(inputFormat), outputFormat));
        }

        @Implementation
        protected static void destroyNative(long handle) {
            OBJECTS.remove(handle);
        }

        @Implementation
        protected static void setOutputArrayNative(long handle, long outputDataAddress, int byteLength) {
            ((Converter) get(handle)).outputAddress = outputDataAddress;
        }

        @Implementation
        protected static void convertNative(long handle, long videoFrame) throws NativeException {
            Converter converter = get(handle);
            ShadowVideoFrameData.Frame frame = get(videoFrame);
            if (frame == null || frame.format.pixelFormat != converter.outputFormat) {
                throw new NativeException("Conversion to pixel format " + converter.outputFormat + " not supported");
            }
            Object output = get(converter.outputAddress);
            System.arraycopy(frame.data, 0, output, 0,
                    Math.min(java.lang.reflect.Array.getLength(frame.data), java.lang.reflect.Array.getLength(output)));
        }

        @Implementation
        protected static int getOutputBufLenNative(long handle) {
            int length = 0;
            for (int plane : ((Converter) get(handle)).planes()) {
                length += plane;
            }
            return length;
        }

        @Implementation
        protected static int getOutputStrideNative(long handle, int plane) {
            return ((Converter) get(handle)).strides()[plane];
        }

        @Implementation
        protected static int getOutputOffsetNative(long handle, long outputAddress, int plane) {
            int offset = 0;
            int[] planes = ((Converter) get(handle)).planes();
            for (int i = 0; i < plane; i++) {
                offset += planes[i];
            }
            return offset;
        }

        @Implementation
        protected static int getScaleOutputWidthNative(long handle) {
            return ((Converter) get(handle)).width;
        }

        @Implementation
        protected static int getScaleOutputHeightNative(long handle) {
            return ((Converter) get(handle)).height;
        }

        @Implementation
        protected static void setScaleOutputSizeNative(long handle, int width, int height) {
            Converter converter = get(handle);
            converter.width = width;
            converter.height = height;
        }

        @Implementation
        protected static void setScaleForAspectNative(long handle, boolean orientationAware) {
            // Frames keep their aspect at the output size.
        }
    }

    /**
     * Item ids: the tag number MISB ST 0601 gives each item of the UAS local set, and distinct
     * numbers from 1000 on for the items of other sets.
     */
    @Implements(DecodedMetadataItem.class)
    public static class ShadowDecodedMetadataItem {
        @Implementation
        protected static long createNative(int id, int value) {
            return put(new Item(id, value));
        }

        @Implementation
        protected static long createNative(int id, long value) {
            return put(new Item(id, value));
        }

        @Implementation
        protected static long createNative(int id, double value) {
            return put(new Item(id, value));
        }

        @Implementation
        protected static long createNative(int id, String value) {
            return put(new Item(id, value));
        }

        @Implementation
        protected static long createNative(int id, byte[] value) {
            return put(new Item(id, value.clone()));
        }

        @Implementation
        protected static Object getValueNative(long handle) {
            return ((Item) get(handle)).value;
        }

        @Implementation
        protected static void destroyNative(long handle) {
            OBJECTS.remove(handle);
        }

        @Implementation
        protected static long duplicateNative(long handle) {
            Item item = get(handle);
            return put(new Item(item.id, item.value));
        }

        @Implementation
        protected static int getNativeID(long handle) {
            Item item = get(handle);
            return item == null ? -1 : item.id;
        }

        @Implementation protected static int getMETADATA_ITEMID_UNIX_TIME_STAMP() { return 2; }
        @Implementation protected static int getMETADATA_ITEMID_MISSION_ID() { return 3; }
        @Implementation protected static int getMETADATA_ITEMID_PLATFORM_HEADING_ANGLE() { return 5; }
        @Implementation protected static int getMETADATA_ITEMID_PLATFORM_PITCH_ANGLE() { return 6; }
        @Implementation protected static int getMETADATA_ITEMID_PLATFORM_ROLL_ANGLE() { return 7; }
        @Implementation protected static int getMETADATA_ITEMID_PLATFORM_DESIGNATION() { return 10; }
        @Implementation protected static int getMETADATA_ITEMID_IMAGE_SOURCE_SENSOR() { return 11; }
        @Implementation protected static int getMETADATA_ITEMID_IMAGE_COORDINATE_SYSTEM() { return 12; }
        @Implementation protected static int getMETADATA_ITEMID_SENSOR_LATITUDE() { return 13; }
        @Implementation protected static int getMETADATA_ITEMID_SENSOR_LONGITUDE() { return 14; }
        @Implementation protected static int getMETADATA_ITEMID_SENSOR_TRUE_ALTITUDE() { return 15; }
        @Implementation protected static int getMETADATA_ITEMID_SENSOR_HORIZONTAL_FIELD_OF_VIEW() { return 16; }
        @Implementation protected static int getMETADATA_ITEMID_SENSOR_VERTICAL_FIELD_OF_VIEW() { return 17; }
        @Implementation protected static int getMETADATA_ITEMID_SLANT_RANGE() { return 21; }
        @Implementation protected static int getMETADATA_ITEMID_TARGET_WIDTH() { return 22; }
        @Implementation protected static int getMETADATA_ITEMID_FRAME_CENTER_LATITUDE() { return 23; }
        @Implementation protected static int getMETADATA_ITEMID_FRAME_CENTER_LONGITUDE() { return 24; }
        @Implementation protected static int getMETADATA_ITEMID_FRAME_CENTER_ELEVATION() { return 25; }
        @Implementation protected static int getMETADATA_ITEMID_CORNER_LATITUDE_POINT_1() { return 82; }
        @Implementation protected static int getMETADATA_ITEMID_CORNER_LONGITUDE_POINT_1() { return 83; }
        @Implementation protected static int getMETADATA_ITEMID_CORNER_LATITUDE_POINT_2() { return 84; }
        @Implementation protected static int getMETADATA_ITEMID_CORNER_LONGITUDE_POINT_2() { return 85; }
        @Implementation protected static int getMETADATA_ITEMID_CORNER_LATITUDE_POINT_3() { return 86; }
        @Implementation protected static int getMETADATA_ITEMID_CORNER_LONGITUDE_POINT_3() { return 87; }
        @Implementation protected static int getMETADATA_ITEMID_CORNER_LATITUDE_POINT_4() { return 88; }
        @Implementation protected static int getMETADATA_ITEMID_CORNER_LONGITUDE_POINT_4() { return 89; }
        @Implementation protected static int getMETADATA_ITEMID_EVENT_START_TIME_UTC() { return 72; }
        @Implementation protected static int getMETADATA_ITEMID_SECURITY_CLASSIFICATION() { return 1027; }
        @Implementation protected static int getMETADATA_ITEMID_CLASSIFYING_COUNTRY_AND_RELEASING_INSTRUCTIONS_COUNTRY_CODING_METHOD() { return 1028; }
        @Implementation protected static int getMETADATA_ITEMID_CLASSIFYING_COUNTRY() { return 1029; }
        @Implementation protected static int getMETADATA_ITEMID_SECURITY_SCISHI_INFORMATION() { return 1030; }
        @Implementation protected static int getMETADATA_ITEMID_CAVEATS() { return 1031; }
        @Implementation protected static int getMETADATA_ITEMID_RELEASING_INSTRUCTIONS() { return 1032; }
        @Implementation protected static int getMETADATA_ITEMID_CLASSIFIED_BY() { return 1033; }
        @Implementation protected static int getMETADATA_ITEMID_DERIVED_FROM() { return 1034; }
        @Implementation protected static int getMETADATA_ITEMID_CLASSIFICATION_REASON() { return 1035; }
        @Implementation protected static int getMETADATA_ITEMID_DECLASSIFICATION_DATE() { return 1036; }
        @Implementation protected static int getMETADATA_ITEMID_CLASSIFICATION_AND_MARKING_SYSTEM() { return 1037; }
        @Implementation protected static int getMETADATA_ITEMID_OBJECT_COUNTRY_CODING_METHOD() { return 1038; }
        @Implementation protected static int getMETADATA_ITEMID_OBJECT_COUNTRY_CODES() { return 1039; }
        @Implementation protected static int getMETADATA_ITEMID_CLASSIFICATION_COMMENTS() { return 1040; }
        @Implementation protected static int getMETADATA_ITEMID_UMID_VIDEO() { return 1041; }
        @Implementation protected static int getMETADATA_ITEMID_UMID_AUDIO() { return 1042; }
        @Implementation protected static int getMETADATA_ITEMID_UMID_DATA() { return 1043; }
        @Implementation protected static int getMETADATA_ITEMID_UMID_SYSTEM() { return 1044; }
        @Implementation protected static int getMETADATA_ITEMID_STREAM_ID() { return 1045; }
        @Implementation protected static int getMETADATA_ITEMID_TRANSPORT_STREAM_ID() { return 1046; }
        @Implementation protected static int getMETADATA_ITEMID_ITEM_DESIGNATOR_ID() { return 1047; }
        @Implementation protected static int getMETADATA_ITEMID_MISB0102VERSION() { return 1048; }
        @Implementation protected static int getMETADATA_ITEMID_MISB0601CHECKSUM() { return 1; }
        @Implementation protected static int getMETADATA_ITEMID_PLATFORM_TAIL_NUMBER() { return 4; }
        @Implementation protected static int getMETADATA_ITEMID_PLATFORM_TRUE_AIR_SPEED() { return 8; }
        @Implementation protected static int getMETADATA_ITEMID_PLATFORM_INDICATED_AIR_SPEED() { return 9; }
        @Implementation protected static int getMETADATA_ITEMID_SENSOR_RELATIVE_AZIMUTH_ANGLE() { return 18; }
        @Implementation protected static int getMETADATA_ITEMID_SENSOR_RELATIVE_ELEVATION_ANGLE() { return 19; }
        @Implementation protected static int getMETADATA_ITEMID_SENSOR_RELATIVE_ROLL_ANGLE() { return 20; }
        @Implementation protected static int getMETADATA_ITEMID_ICING_DETECTED() { return 34; }
        @Implementation protected static int getMETADATA_ITEMID_WIND_DIRECTION() { return 35; }
        @Implementation protected static int getMETADATA_ITEMID_WIND_SPEED() { return 36; }
        @Implementation protected static int getMETADATA_ITEMID_STATIC_PRESSURE() { return 37; }
        @Implementation protected static int getMETADATA_ITEMID_DENSITY_ALTITUDE() { return 38; }
        @Implementation protected static int getMETADATA_ITEMID_OUTSIDE_AIR_TEMPERATURE() { return 39; }
        @Implementation protected static int getMETADATA_ITEMID_TARGET_LOCATION_LATITUDE() { return 40; }
        @Implementation protected static int getMETADATA_ITEMID_TARGET_LOCATION_LONGITUDE() { return 41; }
        @Implementation protected static int getMETADATA_ITEMID_TARGET_LOCATION_ELEVATION() { return 42; }
        @Implementation protected static int getMETADATA_ITEMID_TARGET_TRACK_GATE_WIDTH() { return 43; }
        @Implementation protected static int getMETADATA_ITEMID_TARGET_TRACK_GATE_HEIGHT() { return 44; }
        @Implementation protected static int getMETADATA_ITEMID_TARGET_ERROR_ESTIMATE_CE90() { return 45; }
        @Implementation protected static int getMETADATA_ITEMID_TARGET_ERROR_ESTIMATE_LE90() { return 46; }
        @Implementation protected static int getMETADATA_ITEMID_GENERIC_FLAG_DATA_01() { return 47; }
        @Implementation protected static int getMETADATA_ITEMID_DIFFERENTIAL_PRESSURE() { return 49; }
        @Implementation protected static int getMETADATA_ITEMID_PLATFORM_ANGLE_OF_ATTACK() { return 50; }
        @Implementation protected static int getMETADATA_ITEMID_PLATFORM_VERTICAL_SPEED() { return 51; }
        @Implementation protected static int getMETADATA_ITEMID_PLATFORM_SIDESLIP_ANGLE() { return 52; }
        @Implementation protected static int getMETADATA_ITEMID_AIRFIELD_BAROMETRIC_PRESSURE() { return 53; }
        @Implementation protected static int getMETADATA_ITEMID_AIRFIELD_ELEVATION() { return 54; }
        @Implementation protected static int getMETADATA_ITEMID_RELATIVE_HUMIDITY() { return 55; }
        @Implementation protected static int getMETADATA_ITEMID_PLATFORM_GROUND_SPEED() { return 56; }
        @Implementation protected static int getMETADATA_ITEMID_GROUND_RANGE() { return 57; }
        @Implementation protected static int getMETADATA_ITEMID_PLATFORM_FUEL_REMAINING() { return 58; }
        @Implementation protected static int getMETADATA_ITEMID_PLATFORM_CALL_SIGN() { return 59; }
        @Implementation protected static int getMETADATA_ITEMID_WEAPON_LOAD() { return 60; }
        @Implementation protected static int getMETADATA_ITEMID_WEAPON_FIRED() { return 61; }
        @Implementation protected static int getMETADATA_ITEMID_LASER_PRF_CODE() { return 62; }
        @Implementation protected static int getMETADATA_ITEMID_SENSOR_FIELD_OF_VIEW_NAME() { return 63; }
        @Implementation protected static int getMETADATA_ITEMID_PLATFORM_MAGNETIC_HEADING() { return 64; }
        @Implementation protected static int getMETADATA_ITEMID_UASLDS_VERSION_NUMBER() { return 65; }
        @Implementation protected static int getMETADATA_ITEMID_TARGET_LOCATION_COVARIANCE_MATRIX() { return 66; }
        @Implementation protected static int getMETADATA_ITEMID_ALT_PLATFORM_LATITUDE() { return 67; }
        @Implementation protected static int getMETADATA_ITEMID_ALT_PLATFORM_LONGITUDE() { return 68; }
        @Implementation protected static int getMETADATA_ITEMID_ALT_PLATFORM_ALTITUDE() { return 69; }
        @Implementation protected static int getMETADATA_ITEMID_ALT_PLATFORM_NAME() { return 70; }
        @Implementation protected static int getMETADATA_ITEMID_ALT_PLATFORM_HEADING() { return 71; }
        @Implementation protected static int getMETADATA_ITEMID_RVT_LOCAL_DATASET() { return 73; }
        @Implementation protected static int getMETADATA_ITEMID_VMTI_LOCAL_DATASET() { return 74; }
        @Implementation protected static int getMETADATA_ITEMID_SENSOR_ELLIPSOID_HEIGHT() { return 75; }
        @Implementation protected static int getMETADATA_ITEMID_ALTERNATE_PLATFORM_ELLIPSOID_HEIGHT() { return 76; }
        @Implementation protected static int getMETADATA_ITEMID_OPERATIONAL_MODE() { return 77; }
        @Implementation protected static int getMETADATA_ITEMID_FRAME_CENTER_HEIGHT_ABOVE_ELLIPSOID() { return 78; }
        @Implementation protected static int getMETADATA_ITEMID_SENSOR_NORTH_VELOCITY() { return 79; }
        @Implementation protected static int getMETADATA_ITEMID_SENSOR_EAST_VELOCITY() { return 80; }
        @Implementation protected static int getMETADATA_ITEMID_IMAGE_HORIZON_PIXEL_PACK() { return 81; }
        @Implementation protected static int getMETADATA_ITEMID_MIIS_CORE_IDENTIFIER() { return 94; }
        @Implementation protected static int getMETADATA_ITEMID_SAR_MOTION_IMAGERY_METADATA() { return 95; }
        @Implementation protected static int getMETADATA_ITEMID_START_DATE_TIME_UTC() { return 1104; }
        @Implementation protected static int getMETADATA_ITEMID_SENSOR_ROLL_ANGLE() { return 1105; }
        @Implementation protected static int getMETADATA_ITEMID_ANGLE_TO_NORTH() { return 1106; }
        @Implementation protected static int getMETADATA_ITEMID_OBLIQUITY_ANGLE() { return 1107; }
        @Implementation protected static int getMETADATA_ITEMID_VMTI_TARGET_SET() { return 1108; }
    }
}
