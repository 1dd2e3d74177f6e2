/*
 * Holds one streaming configuration: an encoder preset, the output protocol, a destination host,
 * port and path, a multicast TTL and interface, an autorun flag and a broadcast uuid and alias.
 * load reads a configuration from SharedPreferences and fills in defaults, and save writes it back
 * under the same keys. The preset is stored as its width, height, fps and bitrate, and findPreset
 * maps those four numbers back to a preset. buildDestination turns the fields into a StreamUrl: it
 * calls resolvePort when the port is AUTO_PORT and resolveHost to choose a local interface
 * address. buildDestinationOrDefault wraps it with a fallback. createEncoder copies the chosen
 * preset into a fresh EncoderConfig that carries the caller's listener and reader.
 */
package com.galdetix.helmcam;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.InterfaceNames;

import com.ralvaza.mobilevid.BufferReader;
import com.ralvaza.mobilevid.EncoderConfig;
import com.ralvaza.mobilevid.EncoderListener;
import com.ralvaza.mobilevid.StreamUrl;
import com.ralvaza.mobilevid.StreamUrl.StreamProtocol;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Objects;
import java.util.UUID;

public class CameraSettings {

    public final static String PREFS_FILE = "HelmCamSettings";
    /**
     * Used as the destination host when none is stored, and also in the fallback destination built
     * by buildDestinationOrDefault.
     */
    public final static String DEFAULT_HOST = "239.1.1.1";
    public final static String DEFAULT_NAME = "VIDEO_HC_1";
    /**
     * Serves as the stored-port default in load, as resolvePort's result when no IPv4 address can
     * be found, and as the port of the fallback destination.
     */
    public final static int DEFAULT_PORT = 9999;
    public final static StreamProtocol DEFAULT_FORMAT = StreamProtocol.MPEGTS;
    public final static String DEFAULT_PATH = "";
    /**
     * Default for the four encoder values. With none stored, findPreset receives 0,0,0,0, matches
     * no preset, and load falls back to the first preset.
     */
    public final static int DEFAULT_INT = 0;
    /**
     * resolveHost falls back to it, and resolvePort takes it to mean no fixed address.
     */
    public final static String ANY_ADDRESS = null;
    /**
     * Marker in port meaning that the port is derived from a local address. save stores the marker
     * itself, so the derived port is worked out afresh on every build.
     */
    public final static int AUTO_PORT = -1;
    public final static boolean DEFAULT_AUTORUN = true;
    /**
     * resolvePort adds the last address octet to this base, so automatic ports fall between 24500
     * and 24755.
     */
    public final static int PORT_BASE = 24500;
    /**
     * Default TTL. It is passed unchanged into StreamUrl, which decides what it means.
     */
    public final static int AUTO_TTL = -1;
    /**
     * load and save must use the same keys. Renaming a key leaves values already stored under the
     * old name unread.
     */
    public final static String PREF_ENC_W = "enc-w";
    public final static String PREF_ENC_H = "enc-h";
    public final static String PREF_ENC_FPS = "enc-fps";
    public final static String PREF_ENC_BPS = "enc-bps";
    public final static String PREF_MUX_FMT = "mux-fmt";
    public final static String PREF_MUX_HOST = "mux-host";
    public final static String PREF_MUX_PORT = "mux-port";
    public final static String PREF_MUX_PATH = "mux-path";
    public final static String PREF_MUX_NETMON = "mux-mcastnetmon";
    public final static String PREF_MUX_IFACE = "mux-mcastiface";
    public final static String PREF_MUX_TTL = "mux-ttl";
    public final static String PREF_AUTORUN = "autorun";
    public final static String PREF_BROADCAST_UUID = "broadcastuuid";
    public final static String PREF_BROADCAST_NAME = "broadcastname";

    /**
     * load never leaves this null, because it falls back to the first preset. The constructor does
     * not check it, though, and both createEncoder and save dereference it.
     */
    public Encoding preset;
    /**
     * Stored as its ordinal. Reordering StreamProtocol's constants changes what stored values
     * mean, and a stored number outside the range makes load throw ArrayIndexOutOfBoundsException.
     */
    public StreamProtocol format;
    public String host;
    public int port;
    public String path;
    public int ttl;
    /**
     * An interface name, or null. resolveHost reads it differently depending on useNetmon.
     */
    public String iface;
    public boolean useNetmon;
    public boolean autorun;
    public String uuid;
    public String alias;
    
    /**
     * Stores every argument as given, with no validation and no defaults.
     */
    public CameraSettings(final Encoding codec, final StreamProtocol fmt, final String host, final int port, final String path, final int ttl, final String iface, final boolean useNetmon, final boolean autorun, final String uuid, final String alias) {
        this.preset = codec;
        this.format = fmt;
        this.host = host;
        this.port = port;
        this.path = path;
        this.ttl = ttl;
        this.iface = iface;
        this.useNetmon = useNetmon;
        this.autorun = autorun;
        this.uuid = uuid;
        this.alias = alias;
    }
    
    /**
     * Builds a configuration from prefs, using a default for each missing key. It also writes a
     * broadcast uuid the first time one is missing.
     */
    public static CameraSettings load(final SharedPreferences prefs) {
        // Video settings
        final int w = prefs.getInt(PREF_ENC_W, DEFAULT_INT);
        final int h = prefs.getInt(PREF_ENC_H, DEFAULT_INT);
        final int fps = prefs.getInt(PREF_ENC_FPS, DEFAULT_INT);
        final int bps = prefs.getInt(PREF_ENC_BPS, DEFAULT_INT);

        // Multiplex settings
        final String mcastIface = prefs.getString(PREF_MUX_IFACE, null);
        final boolean netmonStream = prefs.getBoolean(PREF_MUX_NETMON, false);
        final String host = prefs.getString(PREF_MUX_HOST, DEFAULT_HOST);
        final int port = prefs.getInt(PREF_MUX_PORT, DEFAULT_PORT);
        final String path = prefs.getString(PREF_MUX_PATH, DEFAULT_PATH);
        final int ttl = prefs.getInt(PREF_MUX_TTL, AUTO_TTL);

        // Load or default config
        Encoding presetSelection = findPreset(w, h, bps, fps);
        if (presetSelection == null) {
            // Default to the first preset
            presetSelection = Encoding.values()[0];
        }

        final boolean autorun = prefs.getBoolean(PREF_AUTORUN, DEFAULT_AUTORUN);

        String broadcastUuid = prefs.getString(PREF_BROADCAST_UUID, null);
        // Creating and storing the uuid on first load keeps the broadcast identity stable across
        // later loads. apply writes in the background, but the returned settings hold the new uuid
        // either way.
        if (broadcastUuid == null) {
            broadcastUuid = CameraSettings.newBroadcastUuid();
            prefs.edit().putString(PREF_BROADCAST_UUID, broadcastUuid).apply();
        }

        final String broadcastName = prefs.getString(PREF_BROADCAST_NAME, DEFAULT_NAME);

        return new CameraSettings(presetSelection, StreamProtocol.values()[prefs.getInt(PREF_MUX_FMT, DEFAULT_FORMAT.ordinal())], host, port, path, ttl, mcastIface, netmonStream, autorun, broadcastUuid, broadcastName);
    }

    public static String newBroadcastUuid() {
        // A fixed prefix followed by a random UUID string, giving a different value on each call.
        return "ANDROID-TAK-HCAM-" + UUID.randomUUID().toString();
    }
    
    /**
     * Scans the presets in declaration order and returns the first exact match on all four values,
     * or null. For example, 640,480,800000,15 gives SMALL_LOWRATE, while 640,480,1000000,15
     * matches nothing.
     */
    public static Encoding findPreset(final int w, final int h, final int bps, final int fps) {
        for (Encoding e : Encoding.values()) {
            if (e.encoderSettings.width == w && e.encoderSettings.height == h && e.encoderSettings.bitrate == bps && e.encoderSettings.fps == fps)
                return e;
        }
        return null;
    }

    /**
     * Writes only the autorun key. save leaves autorun out, so this is the only shown method that
     * stores it.
     */
    public static void setAutorun(final SharedPreferences prefs, final boolean autorun) {
        prefs.edit().putBoolean(PREF_AUTORUN, autorun).apply();
    }

    /**
     * The order of the constants matters: load falls back to values()[0], which is LOWEST. The
     * EncoderConfig arguments are width, height, fps, bitrate, listener and reader, as
     * createEncoder reads them back.
     */
    public enum Encoding {
        LOWEST(new EncoderConfig(320, 240, 15, 400000, null, null)),
        SMALL_LOWRATE(new EncoderConfig(640, 480, 15, 800000, null, null)),
        SMALL(new EncoderConfig(640, 480, 30, 1000000, null, null)),
        MEDIUM(new EncoderConfig(720, 540, 30, 1300000, null, null)),
        LARGE(new EncoderConfig(1280, 720, 30, 1600000, null, null));

        public final EncoderConfig encoderSettings;

        Encoding(final EncoderConfig e) {
            this.encoderSettings = e;
        }

        /**
         * Returns a new array each call, listed by hand in declaration order. Unlike values(), it
         * has to be edited whenever a constant is added.
         */
        public static Encoding[] getAll() {
            return new Encoding[]{LOWEST, SMALL_LOWRATE, SMALL, MEDIUM, LARGE};
        }
    }

    final private static String TAG = "HelmCamManager";

    /**
     * Address of the chosen interface, or ANY_ADDRESS when none can be found.
     */
    public final String resolveHost() {
        String h = ANY_ADDRESS;

        // If a multicast interface has been selected, try to pick its address.
        // Fall back to the default address.
        if (this.useNetmon) {

            // A null result keeps h at ANY_ADDRESS.
            final String address = InterfaceNames.getStatus(this.iface);
            if(address != null) {
                h = address;
            }
        } else {
            try {
                Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
                while (ifaces.hasMoreElements()) {
                    final NetworkInterface iface = ifaces.nextElement();

                    // The null check means that when no interface is stored, nothing matches. The
                    // name comparison is exact and case-sensitive.
                    if (this.iface != null && iface.getName().equals(this.iface)) {

                        // First address will do; there should only be one
                        for (InterfaceAddress a : iface.getInterfaceAddresses()) {
                            // IPv6 addresses are skipped.
                            if (a.getAddress() instanceof Inet4Address) {
                                return a.getAddress().getHostAddress();
                            }
                        }
                    }
                }
            } catch (SocketException e) {
                Log.e(TAG, "Could not get network interfaces", e);
                return h;
            }
        }

        return h;
    }

    public final int resolvePort() {

        int p = this.port;
        if (p == AUTO_PORT) {
            // Automatic port selection depends on current config
            String fixedAddress = this.resolveHost();

            Inet4Address bestCandidate = null;

            // 1: Check whether the chosen address resolves
            if (!Objects.equals(fixedAddress, ANY_ADDRESS)) {
                try {
                    // A literal IP string is parsed directly, but a host name may trigger a
                    // blocking DNS lookup.
                    final InetAddress resolving = InetAddress.getByName(fixedAddress);
                    if (resolving instanceof Inet4Address)
                        bestCandidate = (Inet4Address) resolving;
                } catch (UnknownHostException e) {
                    // Fall back to any usable address
                }
            }

            // 2: otherwise gather any usable address
            if (bestCandidate == null) {
                try {
                    Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
                    while (ifaces.hasMoreElements()) {
                        final NetworkInterface iface = ifaces.nextElement();
                        if (iface.isUp()) {

                            // First address will do; there should only be one
                            for (InterfaceAddress a : iface.getInterfaceAddresses()) {
                                final InetAddress address = a.getAddress();
                                if (address instanceof Inet4Address) {
                                    bestCandidate = (Inet4Address) address;
                                    // This break leaves only the address loop. The check after it
                                    // also leaves the interface loop, so the first IPv4 address
                                    // found wins.
                                    break;
                                }
                            }
                            if (bestCandidate != null)
                                break;
                        }
                    }
                } catch (SocketException e) {
                    Log.e(TAG, "Could not get network interfaces", e);
                }
            }

            if (bestCandidate != null) {
                // Port based on the last octet of the address
                return PORT_BASE + (bestCandidate.getAddress()[3] & 0xff);
            }

            // Resort to the default port
            p = DEFAULT_PORT;
        }
        return p;
    }

    /**
     * The preset's EncoderConfig is shared by every settings object through the enum. Building a
     * new config keeps the listener and reader off that shared instance.
     */
    public EncoderConfig createEncoder(final EncoderListener l, final BufferReader bufferReader) {

        final EncoderConfig fixedEncodeSettings = this.preset.encoderSettings;
        
        // Pass settings to new config
        return new EncoderConfig(fixedEncodeSettings.width, fixedEncodeSettings.height, fixedEncodeSettings.fps, fixedEncodeSettings.bitrate, l, bufferReader);
    }

    @NonNull
    public StreamUrl buildDestination() throws IllegalArgumentException, UnknownHostException {

        // Check if automatic UDP port is selected
        int p = this.port;
        // Only MPEGTS output accepts AUTO_PORT; any other protocol gets IllegalArgumentException.
        // The port field itself is left unchanged.
        if(p == AUTO_PORT) {
            if(this.format != StreamProtocol.MPEGTS)
                throw new IllegalArgumentException("Port autoconfig only usable with UDP output");
            p = this.resolvePort();
        }

        // host is the destination, while resolveHost supplies the local interface address, which
        // may be null. For AUTO_PORT, resolveHost runs twice, once inside resolvePort, so the
        // interfaces are enumerated again.
        return new StreamUrl(
                this.format,
                this.host,
                p,
                (this.format == StreamProtocol.MPEGTS) ? null : this.path, // No path for TS output
                this.resolveHost(),
                this.ttl
        );
    }

    @Nullable
    public StreamUrl buildDestinationOrDefault() {

        try {
            return this.buildDestination();
        }catch(Exception unusable) {

            // Fall back to a destination built from the defaults
            try {
                return new StreamUrl(
                        this.format,
                        DEFAULT_HOST,
                        DEFAULT_PORT,
                        DEFAULT_PATH,
                        ANY_ADDRESS,
                        AUTO_TTL
                );
            }catch(Exception missing) {
                return null;
            }

        }
    }

    /**
     * Writes every field except autorun under the keys load reads, committing in the background
     * with apply.
     */
    public void save(final SharedPreferences prefs) {
        // Write the settings from this instance into the store
        final SharedPreferences.Editor f = prefs.edit();
        f.putInt(PREF_ENC_W, this.preset.encoderSettings.width);
        f.putInt(PREF_ENC_H, this.preset.encoderSettings.height);
        f.putInt(PREF_ENC_FPS, this.preset.encoderSettings.fps);
        f.putInt(PREF_ENC_BPS, this.preset.encoderSettings.bitrate);
        f.putInt(PREF_MUX_FMT, this.format.ordinal());
        f.putString(PREF_MUX_HOST, this.host);
        f.putInt(PREF_MUX_PORT, this.port);
        f.putString(PREF_MUX_PATH, this.path);
        // Removing the key rather than storing null lets load's null default come back for iface.
        if(this.iface != null) {
            f.putString(PREF_MUX_IFACE, this.iface);
        }else{
            f.remove(PREF_MUX_IFACE);
        }
        f.putBoolean(PREF_MUX_NETMON, this.useNetmon);
        f.putInt(PREF_MUX_TTL, this.ttl);
        f.putString(PREF_BROADCAST_UUID, this.uuid);
        f.putString(PREF_BROADCAST_NAME, this.alias);
        f.apply();
    }
}
