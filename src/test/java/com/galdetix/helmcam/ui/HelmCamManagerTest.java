/*
 * Drives the HelmCamManager activity against the harness service to check its configuration
 * summary, its auto and manual buttons, and starting and stopping the stream through the bound
 * binder. It also checks icon and status refresh, the permission request loop, the about dialog,
 * opening the user manual, and the settings screen. Tests that need a running service start it
 * through the harness before opening the activity, so the binder can be handed over when the
 * activity binds.
 */
package com.galdetix.helmcam.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.helmcam.AppResources.DrawableRes;
import com.galdetix.helmcam.AppResources.StringRes;
import com.galdetix.helmcam.CameraService;
import com.galdetix.helmcam.CameraService.ServiceState;
import com.galdetix.helmcam.CameraSettings;
import com.galdetix.helmcam.ServiceHarness;
import com.ralvaza.mobilevid.StreamUrl.StreamProtocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.host.HostDevices;

@RunWith(RobolectricTestRunner.class)
public class HelmCamManagerTest {
    /**
     * Port 45730 is the port the configuration summary shows.
     */
    final ServiceHarness harness = new ServiceHarness(45730);

    @After
    public void tearDown() {
        harness.stop();
    }

    /**
     * setup runs the activity through create, start and resume.
     */
    HelmCamManager open() {
        return Robolectric.buildActivity(HelmCamManager.class).setup().get();
    }

    /** The manager bound to the running service, as the system binds it. */
    ActivityController<HelmCamManager> openBound() {
        // harness.start must have run first, because this hands harness.service.binder to any bind
        // for CameraService. The idle then delivers the connection callback.
        shadowOf(harness.app).setComponentNameAndServiceForBindService(
                new ComponentName(harness.app, CameraService.class), harness.service.binder);
        ActivityController<HelmCamManager> controller = Robolectric.buildActivity(HelmCamManager.class).setup();
        ServiceHarness.idleMain();
        return controller;
    }

    /** Delivers a permission result as the system does, ending the pending request first. */
    static void deliver(HelmCamManager manager, String[] permissions, int[] results) {
        // The private field is declared on android.app.Activity, so it is set through that class.
        ReflectionHelpers.setField(android.app.Activity.class, manager, "mHasCurrentPermissionsRequest", false);
        manager.onRequestPermissionsResult(HelmCamManager.PERMISSION_REQUEST_CODE, permissions, results);
    }

    /**
     * Icons are compared by the resource id the drawable was created from.
     */
    static int imageOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * The summary has one line per setting. AUTO_TTL shows as "default", and the network monitor
     * replaces the interface name. For RTSPS there are no TTL or interface lines, and a Path line
     * appears. Each edit shows without reopening the activity.
     */
    @Test
    public void summarisesTheSavedConfigurationAndFollowsChanges() {
        harness.edit(settings -> {
            settings.ttl = 5;
            settings.iface = "eth0";
            settings.alias = "HELM_1";
        });
        HelmCamManager manager = open();
        assertEquals("MPEG-TS over UDP\nDestination: 127.0.0.1\nPort: 45730\nTTL: 5\nInterface: eth0\nAlias: HELM_1\n\nEncoding: LOWEST",
                manager.configText.getText().toString());

        harness.edit(settings -> {
            settings.ttl = CameraSettings.AUTO_TTL;
            settings.useNetmon = true;
        });
        assertTrue(manager.configText.getText().toString().contains("TTL: default\nInterface: managed by the network monitor\n"));

        harness.edit(settings -> {
            settings.format = StreamProtocol.RTSPS_MPEGTS;
            settings.path = "live";
            settings.preset = CameraSettings.Encoding.MEDIUM;
        });
        assertEquals("RTSPS\nDestination: 127.0.0.1\nPort: 45730\nPath: live\nAlias: HELM_1\n\nEncoding: MEDIUM",
                manager.configText.getText().toString());
    }

    /**
     * Auto mode is checked by default, with start and stop disabled. Manual saves autorun as false
     * and enables both buttons, and auto saves it back and disables start.
     */
    @Test
    public void modeButtonsSaveAutorunAndEnableStartAndStopInManualMode() {
        HelmCamManager manager = open();
        assertTrue(manager.autoButton.isChecked());
        assertFalse(manager.startButton.isEnabled() || manager.stopButton.isEnabled());

        manager.manualButton.performClick();
        assertFalse(CameraSettings.load(harness.prefs()).autorun);
        assertFalse(manager.autoButton.isChecked());
        assertTrue(manager.startButton.isEnabled() && manager.stopButton.isEnabled());

        manager.autoButton.performClick();
        assertTrue(CameraSettings.load(harness.prefs()).autorun);
        assertFalse(manager.startButton.isEnabled());
    }

    /**
     * Start and stop clicks go through the binder to the service. The icons and white status text
     * follow after a second of main looper time. Once the activity stops, it drops the binder, and
     * a start click no longer reaches the service.
     */
    @Test
    public void startAndStopStreamThroughTheServiceAndTheStatusFollows() {
        CameraSettings.setAutorun(harness.prefs(), false);
        CameraService service = harness.start();
        harness.camera = HostDevices.plugInCamera(harness.app);
        harness.awaitState(ServiceState.IDLE);
        ActivityController<HelmCamManager> controller = openBound();
        HelmCamManager manager = controller.get();

        manager.startButton.performClick();
        harness.awaitState(ServiceState.RUNNING);
        ServiceHarness.await(() -> service.status.isStreaming());
        // The status redraw runs on the main looper clock, so one second of it is needed before
        // the icons are checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DrawableRes.usb, imageOf(manager.attachImage));
        assertEquals(DrawableRes.padlockunlocked, imageOf(manager.connectImage));
        assertEquals(DrawableRes.streaming, imageOf(manager.streamingImage));
        assertEquals(service.status.getMessage(), manager.statusText.getText().toString());
        assertEquals(Color.WHITE, manager.statusText.getCurrentTextColor());

        manager.stopButton.performClick();
        harness.awaitState(ServiceState.IDLE);
        ServiceHarness.await(() -> !service.status.isStreaming());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DrawableRes.notstreaming, imageOf(manager.streamingImage));

        controller.stop();
        assertNull(manager.binder);
        assertFalse(manager.bound);
        manager.startButton.performClick();
        ServiceHarness.idleMain();
        // The service stays IDLE, so the start click after unbinding had no effect.
        assertEquals(ServiceState.IDLE, service.state);
    }

    /**
     * Binding is refused, so the status keeps the initializing text and the no-USB icon even
     * though the service was started.
     */
    @Test
    public void statusShowsInitializingUntilBoundAndRedrawsOnlyChangedIcons() {
        HostDevices.grantPermissions(harness.app);
        shadowOf(harness.app).declareComponentUnbindable(new ComponentName(harness.app, CameraService.class));
        HelmCamManager manager = open();
        assertEquals(harness.app.getString(StringRes.mgrInitializing), manager.statusText.getText().toString());
        assertEquals(DrawableRes.nousb, imageOf(manager.attachImage));
        assertEquals(CameraService.class.getName(), shadowOf(harness.app).getNextStartedService().getComponent().getClassName());

        manager.status = new CameraService.CameraStatus("ready", true, false, false, false);
        // The connect icon is set by hand before the refresh. It keeps that icon afterwards while
        // the attach icon changes, which is what the test name calls redrawing only changed icons.
        manager.connectImage.setImageResource(DrawableRes.usb);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DrawableRes.usb, imageOf(manager.attachImage));
        assertEquals(DrawableRes.usb, imageOf(manager.connectImage));
        assertEquals("ready", manager.statusText.getText().toString());
    }

    /**
     * Missing permissions turn the status red and request exactly
     * CameraService.missingPermissions. One denial starts nothing, and an empty result makes the
     * activity ask again for the same set.
     */
    @Test
    public void asksForMissingPermissionsAndStartsTheServiceOnceGranted() {
        HelmCamManager manager = open();
        assertEquals(harness.app.getString(StringRes.mgrCamPermissionNeeded), manager.statusText.getText().toString());
        assertEquals(Color.RED, manager.statusText.getCurrentTextColor());
        String[] asked = shadowOf(manager).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(CameraService.missingPermissions(manager).toArray(new String[0]), asked);

        int[] denied = new int[asked.length];
        denied[0] = PackageManager.PERMISSION_DENIED;
        deliver(manager, asked, denied);
        assertNull(shadowOf(harness.app).getNextStartedService());
        assertEquals(Color.RED, manager.statusText.getCurrentTextColor());

        deliver(manager, new String[0], new int[0]);
        assertArrayEquals(asked, shadowOf(manager).getLastRequestedPermission().requestedPermissions);

        HostDevices.grantPermissions(harness.app);
        shadowOf(harness.app).declareComponentUnbindable(new ComponentName(harness.app, CameraService.class));
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so this reports every
        // permission granted. The service then starts and the activity binds.
        deliver(manager, asked, new int[asked.length]);
        assertEquals(CameraService.class.getName(), shadowOf(harness.app).getNextStartedService().getComponent().getClassName());
        assertTrue(manager.bound);
        assertEquals(Color.WHITE, manager.statusText.getCurrentTextColor());
    }

    /**
     * The about dialog has the about title and shows the distribution statement as its message.
     */
    @Test
    public void aboutShowsTheDistributionStatement() {
        open().aboutButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(harness.app.getString(StringRes.distro_statement),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(harness.app.getString(StringRes.about),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    /**
     * The bundled manual is copied byte for byte into the external files directory. It is then
     * opened as application/pdf through a content URI with read permission granted and a new task.
     */
    @Test
    public void userManualIsCopiedOutAndOpenedInAPdfViewer() throws Exception {
        open().userManualButton.performClick();
        File manual = new File(harness.app.getExternalFilesDir(null), "usermanual.pdf");
        byte[] bundled = harness.app.getAssets().open("usermanual.pdf").readAllBytes();
        assertArrayEquals(bundled, Files.readAllBytes(manual.toPath()));

        Intent view = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.galdetix.helmcam.provider/documents/usermanual.pdf", view.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION,
                view.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /**
     * The edit button opens SettingsUI.
     */
    @Test
    public void editConfigurationOpensTheSettingsScreen() {
        HelmCamManager manager = open();
        manager.editConfigButton.performClick();
        assertEquals(SettingsUI.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
    }
}
