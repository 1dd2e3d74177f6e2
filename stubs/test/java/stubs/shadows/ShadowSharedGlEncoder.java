/*
 * Test-host stand-in for the native encoder library pgscmobilevid behind SharedGlEncoder, which
 * cannot be had here; registered as a Robolectric shadow. It encodes no video (an encoder engine
 * is not rebuilt). It runs the muxer thread: the stream clock advances 1000/fps ms per frame, at
 * each frame the config's reader is asked for KLV with that clock as the fence, and each packet it
 * gives (result >= 0) goes to the destination: one UDP datagram per packet for MPEG-TS (and SRT),
 * a TCP connection for RTSP/RTSPS. Connect and send failures go to the listener's onNetworkError.
 */
package stubs.shadows;

import android.opengl.EGLContext;

import com.ralvaza.mobilevid.BufferReader;
import com.ralvaza.mobilevid.EncoderListener;
import com.ralvaza.mobilevid.PacketBuffer;
import com.ralvaza.mobilevid.SharedGlEncoder;
import com.ralvaza.mobilevid.StreamUrl.StreamProtocol;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each handle from createNative keys a Muxer in MUXERS, and every later call for that handle is
 * queued on that Muxer's own single thread, so connecting, frames and closing run in call order
 * and never overlap; stopNative removes the handle before closing, so any frame or setSpsNative
 * call for it afterwards finds no Muxer and does nothing.
 */
@Implements(SharedGlEncoder.class)
public class ShadowSharedGlEncoder {
    public static final int CONNECT_TIMEOUT_MS = 2000;
    public static final Map<Long, Muxer> MUXERS = new ConcurrentHashMap<>();
    public static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    public static class Muxer {
        public final int fps;
        public final EncoderListener listener;
        public final BufferReader reader;
        public final ExecutorService thread = Executors.newSingleThreadExecutor();
        public final PacketBuffer packet = new PacketBuffer();
        public long clock;
        public int frames;
        public InetSocketAddress destination;
        public MulticastSocket udp;
        public Socket tcp;

        Muxer(int fps, EncoderListener listener, BufferReader reader) {
            this.fps = fps;
            this.listener = listener;
            this.reader = reader;
        }

        void connect(StreamProtocol protocol, String host, int port, String outboundAddress, int ttl) {
            try {
                destination = new InetSocketAddress(InetAddress.getByName(host), port);
                if (protocol == StreamProtocol.RTSP_MPEGTS || protocol == StreamProtocol.RTSPS_MPEGTS) {
                    tcp = new Socket();
                    tcp.connect(destination, CONNECT_TIMEOUT_MS);
                } else {
                    udp = new MulticastSocket(outboundAddress == null ? new InetSocketAddress(0)
                            : new InetSocketAddress(outboundAddress, 0));
                    if (ttl != -1) {
                        udp.setTimeToLive(ttl);
                    }
                }
            } catch (IOException e) {
                fail(e);
            }
        }

        void frame() {
            clock += 1000 / fps;
            frames++;
            if (udp == null && tcp == null) {
                return;
            }
            if (reader.read(clock, packet) < 0) {
                return;
            }
            try {
                if (tcp != null) {
                    OutputStream out = tcp.getOutputStream();
                    out.write(packet.data, 0, packet.length);
                    out.flush();
                } else {
                    udp.send(new DatagramPacket(packet.data, packet.length, destination));
                }
            } catch (IOException e) {
                fail(e);
            }
        }

        void fail(IOException e) {
            close();
            listener.onNetworkError(e.toString());
        }

        void close() {
            try {
                if (tcp != null) {
                    tcp.close();
                }
            } catch (IOException ignored) {
                // closing anyway
            }
            if (udp != null) {
                udp.close();
            }
            tcp = null;
            udp = null;
        }
    }

    @Implementation
    protected static long createNative(EGLContext sharedContext, int width, int height, int fps, int bitrate,
                                       EncoderListener listener, BufferReader reader, boolean flip) {
        long handle = NEXT_HANDLE.getAndIncrement();
        MUXERS.put(handle, new Muxer(fps, listener, reader));
        return handle;
    }

    @Implementation
    protected static void startNative(long handle) {
        // The muxer thread runs from creation; frames start the stream clock.
    }

    @Implementation
    protected static void stopNative(long handle) {
        Muxer muxer = MUXERS.remove(handle);
        if (muxer == null) {
            return;
        }
        muxer.thread.execute(muxer::close);
        muxer.thread.shutdown();
        try {
            muxer.thread.awaitTermination(CONNECT_TIMEOUT_MS * 2L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected static void setSpsNative(long handle, int protocol, String host, int port, String path,
                                       String outboundAddress, int localPort, String passphrase, String streamId) {
        Muxer muxer = MUXERS.get(handle);
        if (muxer != null) {
            muxer.thread.execute(() -> muxer.connect(StreamProtocol.values()[protocol], host, port, outboundAddress, localPort));
        }
    }

    @Implementation
    protected static void sizeChangedNative(long handle, int width, int height) {
        // No video is encoded.
    }

    @Implementation
    protected static void frameNative(long handle, int textureId, long timestamp, float[] textureMatrix) {
        Muxer muxer = MUXERS.get(handle);
        try {
            if (muxer != null) {
                muxer.thread.execute(muxer::frame);
            }
        } catch (RejectedExecutionException stopped) {
            // stopped meanwhile
        }
    }
}
