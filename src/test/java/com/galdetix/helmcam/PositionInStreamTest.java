/*
 * Checks the two ways the position leaves the service. A 50-byte KLV datagram on the stream port
 * carries the encoded latitude and longitude of the newest fix. An announcement on
 * OverlayRenderer.MULTICAST_PORT names the stream and carries the point and its height above the
 * ellipsoid. Each test opens its receiving socket before starting the service and builds its own
 * harness, so the port numbers can differ per test.
 */
package com.galdetix.helmcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvaza.mobilevid.PacketBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import app.util.KlvEncoder;
import app.util.OverlayRenderer;
import stubs.host.HostDevices;

/**
 * The position reaches the stream as KLV and the announcement, both received on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PositionInStreamTest {
    // NGA's EGM96 test point: geoid height -31.628 m.
    static final double LATITUDE = 38.6281550;
    /**
     * Subtracting 360 gives -90.220845, the same meridian in the -180 to 180 range.
     */
    static final double LONGITUDE = 269.7791550 - 360.0;

    /**
     * The harness is built inside each test because its port depends on the socket the test opens.
     */
    ServiceHarness harness;

    @After
    public void tearDown() {
        harness.stop();
    }

    /**
     * Waits up to 500 tries of 20 ms each, about ten seconds. The main looper is idled before
     * every try so that work posted there keeps running while the test waits.
     */
    static DatagramPacket receive(DatagramSocket socket) throws Exception {
        socket.setSoTimeout(20);
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        for (int i = 0; i < 500; i++) {
            ServiceHarness.idleMain();
            try {
                socket.receive(packet);
                return packet;
            } catch (SocketTimeoutException e) {
                // keep the frames going
            }
        }
        throw new AssertionError("Nothing received");
    }

    @Test
    public void theStreamCarriesKlvOfTheNewestFix() throws Exception {
        try (DatagramSocket destination = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            harness = new ServiceHarness(destination.getLocalPort());
            // The fix is injected before streaming starts, so a location exists when the first
            // packet is built.
            HostDevices.gpsFix(harness.app, LATITUDE, LONGITUDE, 100.0);
            harness.startStreaming();

            DatagramPacket packet = receive(destination);
            byte[] klv = Arrays.copyOf(packet.getData(), packet.getLength());
            // The packet is 50 bytes with a 16-byte header. The latitude is a big-endian int at
            // byte 32 and the longitude one at byte 38, which matches ByteBuffer's default order.
            assertEquals(50, klv.length);
            assertArrayEquals(KlvEncoder.HEADER, Arrays.copyOf(klv, 16));
            assertEquals(KlvEncoder.encodeLatitude(LATITUDE), ByteBuffer.wrap(klv, 32, 4).getInt());
            assertEquals(KlvEncoder.encodeLongitude(LONGITUDE), ByteBuffer.wrap(klv, 38, 4).getInt());
        }
    }

    /**
     * Checks that the KLV producer gives nothing without a fix, then gives at most one packet per
     * 1000 units of the time passed to read.
     */
    @Test
    public void klvProducerGivesAtMostOnePacketASecondAndNoneWithoutAFix() {
        harness = new ServiceHarness(45710);
        CameraService service = harness.start();
        PacketBuffer packet = new PacketBuffer();
        assertEquals(-1, service.klvProducer.read(1500, packet));

        HostDevices.gpsFix(harness.app, LATITUDE, LONGITUDE, 100.0);
        ServiceHarness.idleMain();
        // At time 1500 a packet is produced. At 2500, exactly 1000 later, read gives -1, and at
        // 2501 a packet comes again, so the gap must exceed 1000.
        assertEquals(1499, service.klvProducer.read(1500, packet));
        assertEquals(50, packet.length);
        assertEquals(-1, service.klvProducer.read(2500, packet));
        assertEquals(2500, service.klvProducer.read(2501, packet));
    }

    @Test
    public void theAnnouncementDescribesTheStreamEveryThreeSeconds() throws Exception {
        try (DatagramSocket listener = new DatagramSocket(OverlayRenderer.MULTICAST_PORT, InetAddress.getLoopbackAddress())) {
            harness = new ServiceHarness(45711);
            harness.edit(settings -> settings.alias = "HELM_7");
            HostDevices.gpsFix(harness.app, LATITUDE, LONGITUDE, 100.0);
            CameraService service = harness.startStreaming();

            // Announcements run on the worker looper clock, so moving it forward one interval
            // brings the next one.
            harness.idleWorker(Duration.ofMillis(CameraService.OVERLAY_INTERVAL_MS));
            DatagramPacket packet = receive(listener);
            String event = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(event, event.contains("<ConnectionEntry address=\"127.0.0.1\" alias=\"HELM_7\" uid=\""
                    + service.settings.uuid + "\" port=\"45711\""));
            assertTrue(event, event.contains("path=\"null\" protocol=\"udp\""));
            assertTrue(event, event.contains("<point lat=\"" + LATITUDE + "\" lon=\"" + LONGITUDE + "\""));
            double hae = Double.parseDouble(event.replaceAll(".*hae=\"([-0-9.E]+)\".*", "$1"));
            // The fix altitude is 100 m and the geoid height at this point is -31.628 m, so the
            // height above the ellipsoid is 68.372, checked to within 0.1.
            assertEquals(100.0 - 31.628, hae, 0.1);

            // A second interval brings a second announcement, so they repeat rather than being
            // sent once.
            harness.idleWorker(Duration.ofMillis(CameraService.OVERLAY_INTERVAL_MS));
            assertTrue(receive(listener).getLength() > 0);
        }
    }
}
