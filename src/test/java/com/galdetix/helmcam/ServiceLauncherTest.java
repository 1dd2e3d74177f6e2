/*
 * Checks how the app is launched. With permissions granted, ServiceLauncher requests the battery
 * exemption unless it is already held, starts CameraService and finishes. Without them, it opens
 * HelmCamManager instead. ServiceLaunchReceiver runs the same launch on boot using the application
 * context, and its activity intents carry FLAG_ACTIVITY_NEW_TASK.
 */
package com.galdetix.helmcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.galdetix.helmcam.ui.HelmCamManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.HostDevices;

@RunWith(RobolectricTestRunner.class)
public class ServiceLauncherTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pops the next started service intent from the shadow queue, so each call checks one more
     * start.
     */
    void assertServiceStarted() {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CameraService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void launchAsksForTheBatteryExemptionStartsTheServiceAndFinishes() {
        HostDevices.grantPermissions(app);
        ServiceLauncher launcher = Robolectric.buildActivity(ServiceLauncher.class).setup().get();

        Intent exemption = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.getAction());
        assertEquals("package:" + app.getPackageName(), exemption.getDataString());
        assertServiceStarted();
        assertTrue(launcher.isFinishing());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Robolectric.buildActivity(ServiceLauncher.class).setup();
        assertServiceStarted();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launchWithAPermissionMissingOpensTheManager() {
        ServiceLauncher launcher = Robolectric.buildActivity(ServiceLauncher.class).setup().get();

        assertEquals(HelmCamManager.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void bootReceiverLaunchesWithItsOwnContext() {
        new ServiceLaunchReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent manager = shadowOf(app).getNextStartedActivity();
        assertEquals(HelmCamManager.class.getName(), manager.getComponent().getClassName());
        assertTrue((manager.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        HostDevices.grantPermissions(app);
        new ServiceLaunchReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent exemption = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.getAction());
        assertTrue((exemption.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertServiceStarted();
    }
}
