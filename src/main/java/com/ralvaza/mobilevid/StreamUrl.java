/*
 * Describes an output stream destination for MPEG-TS, RTSP, RTSPS or SRT, with arguments validated
 * at construction. The SRT constructor, and the MPEGTS case of the general constructor, resolve
 * the host to the first IPv4 address found, so the stored host is a dotted address; RTSP and RTSPS
 * hosts are kept as given. toUrl turns the record back into a connection string.
 */
package com.ralvaza.mobilevid;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class StreamUrl  {
    public enum StreamProtocol {
        MPEGTS("mpegts"),
        RTSP_MPEGTS("rtsp"),
        RTSPS_MPEGTS("rtsps"),
        SRT_MPEGTS("srt");

        public final String scheme;

        private StreamProtocol (String scheme){
            this.scheme = scheme;
        }

        /**
         * Returns the constants in their declared order.
         */
        public static StreamProtocol[] allValues (){
            return new StreamProtocol[]{MPEGTS, RTSP_MPEGTS, RTSPS_MPEGTS, SRT_MPEGTS};
        }
    }

    /**
     * Marks the absence of a local port; the four-argument constructor passes it on.
     */
    public static final int NO_PORT = -1;

    public final StreamProtocol protocol;
    public final String host;
    public final int port;
    public final String path;
    public final String outboundAddress;
    public final int localPort;
    public final String passphrase;
    public final String streamId;


    /**
     * Non-SRT destinations always carry this null passphrase.
     */
    public static final String DEFAULT_PASSPHRASE = null;

    /**
     * Delegates with no path and NO_PORT as the local port, so SRT is still rejected and MPEGTS
     * hosts are still resolved.
     */
    public StreamUrl(StreamProtocol outputProtocol, String destAddress, int destPort, String outboundAddress) throws UnknownHostException {
        this(outputProtocol, destAddress, destPort, null, outboundAddress, NO_PORT);
    }

    public String toUrl (){
        if (protocol == StreamProtocol.MPEGTS)
            return host;
        String url = protocol.scheme + "://" + host + ":" + port;
        if (path != null && path.length() > 0)
            url += "/" + path;
        return url;
    }

    /**
     * Constructs a new SRT destination record for the purpose of sending streams to the specified destination host.
     * @param destAddress Hostname or IPv4 address of the destination
     * @param destPort Port number to send data to
     * @param srtPassphrase Passphrase, nullable
     * @param srtStreamId Stream identifier, nullable
     */
    public StreamUrl (String destAddress, int destPort, String srtPassphrase, String srtStreamId) throws UnknownHostException {
        // All arguments are checked before any name lookup, so a bad port or passphrase fails
        // without network access.
        if (destAddress == null || destAddress.length() == 0)
            throw new IllegalArgumentException("Host cannot be missing");
        if (destPort <= 0 || destPort > 65535)
            throw new IllegalArgumentException("Invalid port");
        if (srtPassphrase != null && (srtPassphrase.length() < 10 || srtPassphrase.length() > 79))
            throw new IllegalArgumentException("SRT passphrase must be 10-79 characters long");
        if (srtStreamId!= null && srtStreamId.length() > 512)
            throw new IllegalArgumentException("SRT streamid must be 512 characters or less");

        // getAllByName throws UnknownHostException for a name it cannot look up; the loop keeps
        // only the first IPv4 result, and a name with only IPv6 addresses is rejected below.
        InetAddress resolved [] = InetAddress.getAllByName(destAddress);

        boolean found = false;

        for (InetAddress t : resolved){
            if (!(t instanceof Inet4Address))
                continue;
            destAddress = t.getHostAddress();
            found = true;
            break;
        }

        if (!found)
            throw new UnknownHostException("Could not resolve destination host to IPv4 address");

        protocol = StreamProtocol.SRT_MPEGTS;
        host = destAddress;
        port = destPort;
        path = null;
        // SRT records carry no outbound address and a local port of 0 rather than NO_PORT.
        localPort = 0;
        this.outboundAddress = null;
        this.passphrase = srtPassphrase;
        this.streamId = srtStreamId;
    }

    public StreamUrl (StreamProtocol outputProtocol, String destAddress, int destPort, String path, String outboundAddress, int localPort) throws UnknownHostException {
        if (outputProtocol == StreamProtocol.SRT_MPEGTS)
            throw new IllegalArgumentException("Different constructor must be used for SRT");
        if (destAddress == null || destAddress.length() == 0)
            throw new IllegalArgumentException("Host cannot be missing");
        if (destPort <= 0 || destPort > 65535)
            throw new IllegalArgumentException("Invalid port");
        // A non-empty path is only accepted for RTSP and RTSPS; an empty string passes for any
        // protocol.
        if (path != null && path.length() > 0 && (outputProtocol != StreamProtocol.RTSP_MPEGTS && outputProtocol != StreamProtocol.RTSPS_MPEGTS))
            throw new IllegalArgumentException("Paths only valid for RTSP and RTSPS");

        if (outputProtocol == StreamProtocol.MPEGTS) {
            InetAddress resolved [] = InetAddress.getAllByName(destAddress);

            boolean found = false;

            for (InetAddress t : resolved){
                if (!(t instanceof Inet4Address))
                    continue;
                destAddress = t.getHostAddress();
                found = true;
                break;
            }
            if (!found)
                throw new UnknownHostException("Could not resolve destination host to IPv4 address");

            // An empty outbound address becomes null; a given one must also resolve to IPv4 and is
            // stored as that address.
            if (outboundAddress != null && outboundAddress.length() > 0) {
                found = false;
                resolved = InetAddress.getAllByName(outboundAddress);
                for (InetAddress t : resolved){
                    if (!(t instanceof Inet4Address))
                        continue;
                    outboundAddress = t.getHostAddress();
                    found = true;
                    break;
                }
                if (!found)
                    throw new UnknownHostException("Could not resolve outbound interface address to IPv4 address");
            } else {
                outboundAddress = null;
            }
        }

        // For RTSP and RTSPS the host and outboundAddress are stored exactly as passed.
        protocol = outputProtocol;
        port = destPort;
        host = destAddress;
        this.path = path;
        this.localPort = localPort;
        this.outboundAddress = outboundAddress;
        this.passphrase = DEFAULT_PASSPHRASE;
        this.streamId = null;
    }
}
