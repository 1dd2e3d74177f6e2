/*
 * Announces a video stream and the sender's position as an XML event sent in one UDP datagram to a
 * multicast group, or to the address named by the system property. send stores the position, and
 * buildEvent assembles the text from that position, the identity and the StreamUrl. send then
 * encodes it as UTF-8 into a 64 KiB array that the DatagramPacket wraps, so only the packet length
 * has to be set before sending. setConfig must be called before send, since buildEvent reads
 * config without a null check. The buffer, encoder and packet are reused on every send.
 */
package app.util;

import android.util.Log;

import com.ralvaza.mobilevid.StreamUrl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class OverlayRenderer {
    public static final String MULTICAST_ADDRESS = "239.2.3.1";
    public static final int MULTICAST_PORT = 6969;
    // System property that points the announcement at another address than MULTICAST_ADDRESS
    public static final String ADDRESS_PROPERTY = "helmcam.announce.address";
    public String alias;
    public final byte[] buffer;
    public final ByteBuffer byteBuffer;
    public StreamUrl config;
    public final CharsetEncoder encoder;
    public final DatagramPacket packet;
    public final MulticastSocket socket;
    public String uid;
    public double latitude;
    public double longitude;
    public double hae;

    public OverlayRenderer(String uid, String alias) throws IOException {
        setIdentity(uid, alias);
        // A MulticastSocket created with no port binds an ephemeral local port; here it is only
        // used to send.
        this.socket = new MulticastSocket();
        byte[] data = new byte[65536];
        this.buffer = data;
        // byteBuffer, buffer and the packet's data are one array, so encoding into byteBuffer
        // fills the datagram directly.
        this.byteBuffer = ByteBuffer.wrap(data);
        // The default address is a literal IPv4 address, so getByName does not query DNS for it.
        this.packet = new DatagramPacket(data, 0, data.length, InetAddress.getByName(System.getProperty(ADDRESS_PROPERTY, MULTICAST_ADDRESS)), MULTICAST_PORT);
        this.encoder = StandardCharsets.UTF_8.newEncoder();
    }

    public static void appendTimestamps(StringBuilder sb) {
        Calendar calendar = Calendar.getInstance();
        Date time = calendar.getTime();
        // Stale is one calendar day after now in the default time zone, which across a
        // daylight-saving change is not exactly 24 hours; start and time share one instant.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        Date staleTime = calendar.getTime();
        String isoTime = formatIsoTime(time);
        sb.append("stale=\"");
        sb.append(formatIsoTime(staleTime));
        sb.append("\" start=\"");
        sb.append(isoTime);
        sb.append("\" time=\"");
        sb.append(isoTime);
        sb.append("\"");
    }

    public static String formatIsoTime(Date date) {
        // Milliseconds are always written as the literal 000; a new formatter per call means no
        // formatter state is shared between threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(date);
    }

    public final double getHae() {
        return this.hae;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public void setIdentity(String uid, String alias) {
        this.uid = uid;
        this.alias = alias;
    }

    public void setConfig(StreamUrl streamUrl) {
        this.config = streamUrl;
        // localPort is used as the multicast time-to-live; if setting it fails, the socket keeps
        // its previous value.
        int ttl = streamUrl.localPort;
        if (ttl != StreamUrl.NO_PORT) {
            try {
                this.socket.setTimeToLive(ttl);
            } catch (IOException ignored) {
            }
        }
    }

    public final double encodeHae(double hae) {
        return hae;
    }

    public final void appendPoint(StringBuilder sb) {
        sb.append("<point lat=\"");
        // append(double) uses Double.toString, so a NaN position prints as NaN and very small or
        // large values use E notation, such as 1.0E-5.
        sb.append(getLatitude());
        sb.append("\" lon=\"");
        sb.append(getLongitude());
        sb.append("\" hae=\"");
        sb.append(encodeHae(getHae()));
        // ce and le are fixed at 999999 whatever the position.
        sb.append("\" ce=\"999999\" le=\"999999\"/>");
    }

    // The event's point is the position given here
    public void send(
            double latitude,
            double longitude,
            double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.hae = altitude;
        String event = buildEvent();
        // rewind returns the position to 0 and limit reopens the full array, so each event
        // overwrites the previous one from the start.
        try {
            ((Buffer) this.byteBuffer).rewind();
            ((Buffer) this.byteBuffer).limit(this.buffer.length);
            // The encoder must be reset because the previous call ended input with true; otherwise
            // it rejects the new encode.
            this.encoder.reset();
            CoderResult result = this.encoder.encode(CharBuffer.wrap(event), this.byteBuffer, true);
            // Any other result, such as overflow when the event exceeds 65536 bytes, logs an error
            // and sends nothing.
            if (result == CoderResult.UNDERFLOW && this.encoder.flush(this.byteBuffer) == CoderResult.UNDERFLOW) {
                // The datagram length is the byte count the encoder wrote, not the array size.
                this.packet.setLength(this.byteBuffer.position());
                this.socket.send(this.packet);
            } else {
                Log.e("HelmCamManager", "UTF8 encoding failed for cot message");
            }
        } catch (IOException e) {
            Log.e("HelmCamManager", "Couldn't send broadcast notification", e);
        }
    }

    /**
     * & must be replaced first; otherwise the & of entities added by the later steps would be
     * escaped again. Example: "<" becomes "&lt;", not "&amp;lt;". A null value becomes the text
     * null.
     */
    private static String escapeXml(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public final String buildEvent() {
        String protocol = "udp";
        // Any protocol other than the two RTSP cases is announced as udp.
        switch (this.config.protocol) {
            case RTSP_MPEGTS:
                protocol = "rtsp";
                break;
            case RTSPS_MPEGTS:
                protocol = "rtsps";
                break;
            default:
                break;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' standalone='yes'?>");
        sb.append("<event how=\"m-g\" ");
        appendTimestamps(sb);
        sb.append(" ");
        sb.append("type=\"b-i-v\" ");
        sb.append("uid=\"");
        String eventUid = this.uid;
        // A null uid gets a new random UUID for the event on every call, while the ConnectionEntry
        // uid below reads the field itself and so prints the text null.
        if (eventUid == null) {
            eventUid = UUID.randomUUID().toString();
        }
        sb.append(escapeXml(eventUid));
        sb.append("\" ");
        sb.append("version=\"2.0\"");
        sb.append(">");
        appendPoint(sb);
        sb.append("<detail>");
        sb.append("<__video>");
        sb.append("<ConnectionEntry address=\"");
        sb.append(escapeXml(this.config.host));
        sb.append("\" alias=\"");
        sb.append(escapeXml(this.alias));
        sb.append("\" uid=\"");
        sb.append(escapeXml(this.uid));
        sb.append("\" port=\"");
        sb.append(this.config.port);
        sb.append("\" bufferTime=\"-1\" roverPort=\"-1\" ignoreEmbeddedKLV=\"false\" path=\"");
        sb.append(escapeXml(this.config.path));
        sb.append("\" protocol=\"");
        sb.append(protocol);
        sb.append("\" networkTimeout=\"5000\"/>");
        sb.append("</__video>");
        sb.append("<contact callsign=\"");
        // alias is written both as the connection alias and as the contact callsign.
        sb.append(escapeXml(this.alias));
        sb.append("\"/>");
        sb.append("</detail>");
        sb.append("</event>");
        return sb.toString();
    }
}
