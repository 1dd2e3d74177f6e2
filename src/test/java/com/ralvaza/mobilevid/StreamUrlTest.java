/*
 * Unit tests for StreamUrl construction. Host names are resolved to IPv4 literals. toUrl builds
 * scheme URLs for RTSP, RTSPS and SRT but returns only the host for plain MPEGTS over UDP. Bad
 * ports, hosts, paths and SRT credentials are rejected with exceptions.
 */
package com.ralvaza.mobilevid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.ralvaza.mobilevid.StreamUrl.StreamProtocol;

import org.junit.Test;

import java.net.UnknownHostException;

public class StreamUrlTest {

    @Test
    public void buildsDestinationsForEachProtocol() throws Exception {
        StreamUrl udp = new StreamUrl(StreamProtocol.MPEGTS, "localhost", 5600, "127.0.0.1");
        assertEquals("127.0.0.1", udp.host);
        assertEquals("127.0.0.1", udp.outboundAddress);
        assertEquals("127.0.0.1", udp.toUrl());
        assertNull(new StreamUrl(StreamProtocol.MPEGTS, "127.0.0.1", 5600, "").outboundAddress);

        StreamUrl rtsp = new StreamUrl(StreamProtocol.RTSP_MPEGTS, "cam.invalid", 8554, "live/1", null, -1);
        assertEquals("rtsp://cam.invalid:8554/live/1", rtsp.toUrl());
        // An empty path drops the trailing slash, leaving scheme, host and port.
        assertEquals("rtsps://cam.invalid:322", new StreamUrl(StreamProtocol.RTSPS_MPEGTS, "cam.invalid", 322, "", null, -1).toUrl());

        StreamUrl srt = new StreamUrl("localhost", 9000, "0123456789", "stream");
        assertEquals(StreamProtocol.SRT_MPEGTS, srt.protocol);
        // The SRT URL holds the resolved address, and neither passphrase nor stream id appears in
        // it.
        assertEquals("srt://127.0.0.1:9000", srt.toUrl());
        assertEquals("0123456789", srt.passphrase);
    }

    @Test
    public void rejectsInvalidDestinations() {
        assertThrows(IllegalArgumentException.class, () -> new StreamUrl(StreamProtocol.MPEGTS, "", 5600, null));
        assertThrows(IllegalArgumentException.class, () -> new StreamUrl(StreamProtocol.MPEGTS, "127.0.0.1", 0, null));
        assertThrows(IllegalArgumentException.class, () -> new StreamUrl(StreamProtocol.MPEGTS, "127.0.0.1", 65536, null));
        // The general constructor refuses the SRT protocol; SRT goes through the passphrase
        // constructor.
        assertThrows(IllegalArgumentException.class, () -> new StreamUrl(StreamProtocol.SRT_MPEGTS, "127.0.0.1", 9000, null));
        // A path is refused for plain MPEGTS.
        assertThrows(IllegalArgumentException.class, () -> new StreamUrl(StreamProtocol.MPEGTS, "127.0.0.1", 5600, "live", null, -1));
        // An IPv6 literal fails resolution with UnknownHostException.
        assertThrows(UnknownHostException.class, () -> new StreamUrl(StreamProtocol.MPEGTS, "::1", 5600, null));
        // A nine-character passphrase is refused, while the ten-character one above is accepted.
        // Eighty characters is refused too, and so is a stream id of 513 characters.
        assertThrows(IllegalArgumentException.class, () -> new StreamUrl("127.0.0.1", 9000, "too short", null));
        assertThrows(IllegalArgumentException.class, () -> new StreamUrl("127.0.0.1", 9000, "x".repeat(80), null));
        assertThrows(IllegalArgumentException.class, () -> new StreamUrl("127.0.0.1", 9000, null, "s".repeat(513)));
    }
}
