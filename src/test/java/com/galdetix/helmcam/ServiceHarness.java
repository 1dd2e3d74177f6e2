package com.galdetix.helmcam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.os.Message;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.util.InterfaceNames;
import app.util.OverlayRenderer;
import stubs.host.HostDevices;

/**
 * Runs CameraService as the app does, with the stream and the announcement pointed at this
 * machine, and the stand-in camera and GPS of the host.
 */
public final class ServiceHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run before any test code, so these copies hold the camera lists as they
     * were before the test changed them.
     */
    public final List<Size> deviceSizes = new ArrayList<>(UVCCamera.DEVICE_SIZES);
    public final List<Integer> deviceFormats = new ArrayList<>(UVCCamera.DEVICE_FORMATS);
    public ServiceController<CameraService> controller;
    public CameraService service;
    public UsbDevice camera;

    /**
     * InterfaceNames.networks is static, so it is cleared here to keep a network list from one
     * test out of the next.
     */
    public ServiceHarness(int port) {
        System.setProperty(OverlayRenderer.ADDRESS_PROPERTY, "127.0.0.1");
        InterfaceNames.networks.clear();
        edit(settings -> {
            settings.host = "127.0.0.1";
            settings.port = port;
        });
    }

    public SharedPreferences prefs() {
        return app.getSharedPreferences(CameraSettings.PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Loads the saved settings, applies the change and writes them back. A running service picks
     * the change up from the preferences.
     */
    public void edit(Consumer<CameraSettings> change) {
        CameraSettings settings = CameraSettings.load(prefs());
        change.accept(settings);
        settings.save(prefs());
    }

    public CameraService start() {
        HostDevices.grantPermissions(app);
        // startCommand(0, 1) delivers an onStartCommand with no flags and start id 1 after
        // onCreate.
        controller = Robolectric.buildService(CameraService.class).create().startCommand(0, 1);
        service = controller.get();
        // With no camera plugged in, startup settles in WAIT_ATTACH.
        awaitState(CameraService.ServiceState.WAIT_ATTACH);
        return service;
    }

    public CameraService startStreaming() {
        start();
        camera = HostDevices.plugInCamera(app);
        awaitState(CameraService.ServiceState.RUNNING);
        return service;
    }

    /**
     * Posts the message with its ordinal as what and value as obj. It then waits until no message
     * of that kind is queued and idles the main looper once for any work the handling posted.
     */
    public void send(CameraService.ServiceMessage message, Object value) {
        service.serviceHandler.sendMessage(Message.obtain(service.serviceHandler, message.ordinal(), value));
        await(() -> !service.serviceHandler.hasMessages(message.ordinal()));
        idleMain();
    }

    /** Advances the looper clock on the service's worker thread. */
    public void idleWorker(Duration duration) {
        // Timed work such as the 30-second retry and the announcement interval runs on this
        // looper, so tests move its clock instead of sleeping.
        shadowOf(service.workerThread.getLooper()).idleFor(duration);
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds. It idles the main looper before
     * each check, and an interrupt or timeout fails the test.
     */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            idleMain();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Condition not reached in time");
    }

    public void awaitState(CameraService.ServiceState state) {
        await(() -> service.state == state);
    }

    public void stop() {
        // destroy sets wakeLock to null, so a test that already destroyed the service is not
        // destroyed twice; a harness never started is skipped too.
        if (controller != null && service.wakeLock != null) {
            controller.destroy();
        }
        UVCCamera.DEVICE_SIZES.clear();
        UVCCamera.DEVICE_SIZES.addAll(deviceSizes);
        UVCCamera.DEVICE_FORMATS.clear();
        UVCCamera.DEVICE_FORMATS.addAll(deviceFormats);
    }
}
