/*
 * Drives CameraService through ServiceHarness to check its state machine. This covers startup to
 * WAIT_ATTACH, camera plug-in to RUNNING or IDLE, manual start and stop through the binder, retry
 * waits after setup and network errors, restarts on setting or network changes, and teardown. Each
 * test changes state by saving preferences, plugging or unplugging the camera, or sending handler
 * messages, then polls until the service state matches. The harness restores the shared camera
 * size and format lists after every test.
 */
package com.galdetix.helmcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.galdetix.helmcam.CameraService.ServiceMessage;
import com.galdetix.helmcam.CameraService.ServiceState;
import com.ralvaza.mobilevid.SharedGlEncoder;
import com.ralvaza.mobilevid.StreamUrl.StreamProtocol;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import app.util.InterfaceNames;
import stubs.host.HostDevices;

@RunWith(RobolectricTestRunner.class)
public class CameraServiceTest {
    /**
     * Port 45700 is the stream destination saved in the preferences.
     */
    final ServiceHarness harness = new ServiceHarness(45700);

    @After
    public void tearDown() {
        harness.stop();
    }

    /**
     * Reads the text of the notification posted under CameraService.NOTIFICATION_ID;
     * String.valueOf turns a missing text into "null" instead of throwing.
     */
    String notificationText() {
        Notification notification = shadowOf(harness.app.getSystemService(android.app.NotificationManager.class))
                .getNotification(CameraService.NOTIFICATION_ID);
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Checks the foreground notification first shows the running status. A plugged-in camera then
     * moves the service to RUNNING and streaming, and destroy releases every resource and ends the
     * worker thread.
     */
    @Test
    public void streamsInTheForegroundOnceTheCameraIsPluggedInAndReleasesOnDestroy() {
        CameraService service = harness.start();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.svcStatusRunning), foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        harness.camera = HostDevices.plugInCamera(harness.app);
        harness.awaitState(ServiceState.RUNNING);
        // Streaming is awaited on its own after RUNNING rather than taken to follow from it.
        ServiceHarness.await(() -> service.status.isStreaming());
        CameraService.CameraStatus status = ((CameraService.LocalBinder) service.onBind(new Intent())).getStatus();
        assertTrue(status.isAttached() && status.isConnected() && status.isStreaming());
        assertEquals(service.getString(R.string.svcStatusConnectedStreaming), status.getMessage());
        assertEquals(service.getString(R.string.svcStatusConnectedStreaming), notificationText());
        // The LOWEST preset (320x240) is below every camera size; the first size is kept.
        assertEquals(640, service.camera.previewSize.width);
        assertTrue(service.previewing);

        // destroy runs synchronously, so the checks after it need no polling.
        harness.controller.destroy();
        assertEquals(ServiceState.TERMINATED, service.state);
        assertNull(service.camera);
        assertNull(service.encoder);
        assertNull(service.pipeline);
        assertNull(service.previewSurface);
        assertNull(service.wakeLock);
        assertFalse(harness.controller.get().workerThread.isAlive());
    }

    /**
     * Autorun is saved as false before start, so the service reads manual mode at startup. A
     * plugged-in camera then stops at IDLE with the waiting message until the binder asks to
     * stream.
     */
    @Test
    public void manualModeStreamsOnlyWhenStartedThroughTheBinder() {
        CameraSettings.setAutorun(harness.prefs(), false);
        CameraService service = harness.start();
        harness.camera = HostDevices.plugInCamera(harness.app);
        harness.awaitState(ServiceState.IDLE);
        ServiceHarness.await(() -> service.getString(R.string.svcStatusConnectedWaiting).equals(service.status.getMessage()));
        CameraService.LocalBinder binder = (CameraService.LocalBinder) service.onBind(new Intent());

        binder.startStreaming();
        harness.awaitState(ServiceState.RUNNING);
        assertNotNull(service.encoder);

        binder.stopStreaming();
        harness.awaitState(ServiceState.IDLE);
        assertNull(service.encoder);
        // Stopping through the binder also ends the preview, not only the encoder.
        assertFalse(service.previewing);
    }

    /**
     * In auto mode, a binder stop request is handled but leaves the stream running with the same
     * encoder.
     */
    @Test
    public void aManualStopDoesNotStopAutoStart() {
        CameraService service = harness.startStreaming();
        SharedGlEncoder encoder = service.encoder;
        ((CameraService.LocalBinder) service.onBind(new Intent())).stopStreaming();
        // The wait needs both a cleared manualRun flag and no queued MANUAL_RUN message, so the
        // request is fully handled before the state is checked.
        ServiceHarness.await(() -> !service.manualRun && !service.serviceHandler.hasMessages(ServiceMessage.MANUAL_RUN.ordinal()));
        assertEquals(ServiceState.RUNNING, service.state);
        assertSame(encoder, service.encoder);
    }

    @Test
    public void picksTheCameraSizeByAreaTowardsThePreset() {
        harness.edit(settings -> settings.preset = CameraSettings.Encoding.LARGE);
        // The size list is static and shared, so tearDown restores it. The sizes are listed out of
        // order, with areas 8294400, 307200, 921600 and 2073600, so 1280x720 is picked by area and
        // not by position in the list.
        UVCCamera.DEVICE_SIZES.clear();
        UVCCamera.DEVICE_SIZES.addAll(List.of(new Size(3840, 2160), new Size(640, 480), new Size(1280, 720), new Size(1920, 1080)));
        CameraService service = harness.startStreaming();
        assertEquals(1280, service.camera.previewSize.width);
        assertEquals(720, service.camera.previewSize.height);
    }

    @Test
    public void aCameraThatRefusesMjpegStreamsInYuyv() {
        // The cast to Integer makes List.remove drop the value; an int argument would remove by
        // index instead.
        UVCCamera.DEVICE_FORMATS.remove((Integer) UVCCamera.FRAME_FORMAT_MJPEG);
        CameraService service = harness.startStreaming();
        assertTrue(service.previewing);
    }

    /**
     * With no sizes offered, setup fails. The service waits 30 seconds in RETRY_WAIT and never
     * creates an encoder.
     */
    @Test
    public void aCameraWithoutSizesIsASetupErrorThatRetries() {
        UVCCamera.DEVICE_SIZES.clear();
        CameraService service = harness.start();
        harness.camera = HostDevices.plugInCamera(harness.app);
        harness.awaitState(ServiceState.RETRY_WAIT);
        ServiceHarness.await(() -> (service.getString(R.string.svcStatusSetupErrRetry) + " 30 "
                + service.getString(R.string.svcStatusSeconds)).equals(service.status.getMessage()));
        assertNull(service.encoder);
    }

    @Test
    public void aNetworkErrorWaitsThirtySecondsOfTheLooperClockBeforeRetrying() throws Exception {
        int port;
        // Binding to port 0 finds a free port, and closing the socket leaves nothing listening
        // there, so the RTSP connection is refused.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        harness.edit(settings -> {
            settings.format = StreamProtocol.RTSP_MPEGTS;
            settings.port = port;
            settings.path = "live";
        });
        CameraService service = harness.start();
        harness.camera = HostDevices.plugInCamera(harness.app);
        harness.awaitState(ServiceState.RETRY_WAIT);
        ServiceHarness.await(() -> (service.getString(R.string.svcErrNetRetry) + " 30 "
                + service.getString(R.string.svcStatusSeconds)).equals(service.status.getMessage()));
        assertNull(service.encoder);

        try (ServerSocket server = new ServerSocket(port)) {
            // After 29 seconds of the worker looper clock the service still waits. One more second
            // reaches the 30-second retry, and the connection it then makes is accepted within
            // five seconds.
            harness.idleWorker(Duration.ofSeconds(29));
            assertEquals(ServiceState.RETRY_WAIT, service.state);
            harness.idleWorker(Duration.ofSeconds(1));
            harness.awaitState(ServiceState.RUNNING);
            server.setSoTimeout(5000);
            server.accept().close();
        }
    }

    /**
     * Saving new preferences while the service streams makes it restart with a new encoder, port
     * and overlay alias.
     */
    @Test
    public void aSettingsChangeRestartsTheStreamWithTheNewSettings() {
        CameraService service = harness.startStreaming();
        SharedGlEncoder first = service.encoder;
        harness.edit(settings -> {
            settings.port = 45701;
            settings.alias = "HELM_2";
        });
        // The worker sets the new encoder just before it sets RUNNING.
        ServiceHarness.await(() -> service.encoder != null && service.encoder != first
                && service.state == ServiceState.RUNNING);
        assertEquals(45701, service.settings.port);
        assertEquals("HELM_2", service.overlay.alias);
    }

    /**
     * With the network monitor on and wlan0 configured, only an update that lists wlan0 restarts
     * the stream.
     */
    @Test
    public void aNetworkMonitorUpdateForTheConfiguredInterfaceRestartsTheStream() throws Exception {
        harness.edit(settings -> {
            settings.useNetmon = true;
            settings.iface = "wlan0";
        });
        CameraService service = harness.startStreaming();
        SharedGlEncoder first = service.encoder;

        // This list has no entry starting with wlan0, so the ERR_WAKE that follows leaves the
        // encoder alone.
        InterfaceNames.updateNetworks(new String[] {"eth1,127.0.0.2,x,127.0.0.2,a,b,c"});
        harness.send(ServiceMessage.ERR_WAKE, null);
        assertSame(first, service.encoder);

        harness.app.sendBroadcast(new Intent(InterfaceNames.ACTION_STATUS_CHANGED)
                .putExtra("networks", new String[] {"wlan0,127.0.0.1,x,127.0.0.1,a,b,c"}));
        ServiceHarness.await(() -> service.encoder != null && service.encoder != first);
        assertEquals("127.0.0.1", service.settings.buildDestinationOrDefault().outboundAddress);

        // An automatic port follows the last octet of the interface's address.
        CameraSettings auto = CameraSettings.load(harness.prefs());
        auto.port = CameraSettings.AUTO_PORT;
        assertEquals(CameraSettings.PORT_BASE + 1, auto.buildDestination().port);
    }

    /**
     * Disconnect and detach do nothing in WAIT_ATTACH. From IDLE, disconnect falls back to
     * WAIT_CONNECT and drops the control block, and detach from there goes to WAIT_ATTACH.
     */
    @Test
    public void detachAndDisconnectFallBackOnlyFromLaterStates() {
        CameraService service = harness.start();
        harness.send(ServiceMessage.CAM_DISCONNECTED, null);
        harness.send(ServiceMessage.CAM_DETACHED, null);
        assertEquals(ServiceState.WAIT_ATTACH, service.state);

        CameraSettings.setAutorun(harness.prefs(), false);
        // The autorun change is saved while the service runs, so this waits for the service to
        // settle in WAIT_ATTACH before the camera is plugged in.
        harness.awaitState(ServiceState.WAIT_ATTACH);
        harness.camera = HostDevices.plugInCamera(harness.app);
        harness.awaitState(ServiceState.IDLE);
        harness.send(ServiceMessage.CAM_DISCONNECTED, null);
        harness.awaitState(ServiceState.WAIT_CONNECT);
        assertNull(service.controlBlock);

        harness.send(ServiceMessage.CAM_DETACHED, null);
        harness.awaitState(ServiceState.WAIT_ATTACH);
        assertFalse(service.camAttached);
    }

    /**
     * Unplugging while streaming returns to WAIT_ATTACH and frees the encoder and device. Plugging
     * in again opens a new camera object, and the old one has no control block left.
     */
    @Test
    public void unpluggingTheCameraStopsTheStreamAndPluggingItInAgainOpensItAnew() {
        CameraService service = harness.startStreaming();
        UVCCamera first = service.camera;
        HostDevices.unplug(harness.app, harness.camera);
        harness.awaitState(ServiceState.WAIT_ATTACH);
        assertNull(service.encoder);
        assertNull(service.cameraDevice);
        ServiceHarness.await(() -> !service.status.isAttached() && !service.status.isStreaming());

        harness.camera = HostDevices.plugInCamera(harness.app);
        harness.awaitState(ServiceState.RUNNING);
        assertNotSame(first, service.camera);
        assertNull(first.controlBlock);
    }

    /**
     * An INIT sent after startup is ignored: the first settings object and the WAIT_ATTACH state
     * remain.
     */
    @Test
    public void aSecondInitKeepsTheFirstSettings() {
        CameraService service = harness.start();
        CameraSettings first = service.settings;
        harness.send(ServiceMessage.INIT, CameraSettings.load(harness.prefs()));
        assertSame(first, service.settings);
        assertEquals(ServiceState.WAIT_ATTACH, service.state);
    }
}
