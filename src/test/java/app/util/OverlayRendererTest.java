/*
 * Checks the announcement event that OverlayRenderer builds from a StreamUrl. It checks the
 * protocol name written for each stream protocol, and that quotes, ampersands and angle brackets
 * in the identity, alias and path come out as XML entities. The alias is written both as the alias
 * and as the callsign.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvaza.mobilevid.StreamUrl;
import com.ralvaza.mobilevid.StreamUrl.StreamProtocol;

import org.junit.Test;

public class OverlayRendererTest {

    static String protocolOf(StreamProtocol protocol) throws Exception {
        OverlayRenderer renderer = new OverlayRenderer("uid", "alias");
        renderer.setConfig(new StreamUrl(protocol, "127.0.0.1", 8554, null, null, -1));
        return renderer.buildEvent().replaceAll(".*protocol=\"([a-z]*)\".*", "$1");
    }

    @Test
    public void namesTheProtocolOfTheStream() throws Exception {
        // MPEGTS maps to udp, while the two RTSP protocols map to rtsp and rtsps.
        assertEquals("udp", protocolOf(StreamProtocol.MPEGTS));
        assertEquals("rtsp", protocolOf(StreamProtocol.RTSP_MPEGTS));
        assertEquals("rtsps", protocolOf(StreamProtocol.RTSPS_MPEGTS));
    }

    @Test
    public void escapesTheIdentityAndPath() throws Exception {
        // The inputs hold each of the five characters that XML escapes: ", &, <, > and '.
        OverlayRenderer renderer = new OverlayRenderer("id\"1", "<Helm & 'Cam'>");
        renderer.setConfig(new StreamUrl(StreamProtocol.RTSP_MPEGTS, "cam.example", 8554, "a&b", null, -1));
        String event = renderer.buildEvent();
        assertTrue(event, event.contains("uid=\"id&quot;1\""));
        assertTrue(event, event.contains("alias=\"&lt;Helm &amp; &apos;Cam&apos;&gt;\""));
        assertTrue(event, event.contains("path=\"a&amp;b\""));
        // The callsign shows the escaped alias, so it is taken from the alias and not written as a
        // separate value.
        assertTrue(event, event.contains("callsign=\"&lt;Helm &amp; &apos;Cam&apos;&gt;\""));
    }
}
