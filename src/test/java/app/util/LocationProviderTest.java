/*
 * Checks that LocationProvider reports the last known fix before it is started, follows newer
 * fixes while started, and ignores fixes once stopped. It also checks that a fix with an earlier
 * time never replaces one with a later time, even when the two come from different providers.
 * Fixes come from HostDevices.gpsFix, and each update is handed over by idling the main looper.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.HostDevices;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Updates reach the provider through the main looper, so the assertions that follow an
     * injected fix only hold after this runs queued work.
     */
    static void idle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void givesTheNewestFixOrTheLastKnownOne() throws Exception {
        LocationProvider provider = new LocationProvider(app);
        // Before any fix exists, getLocation gives null rather than throwing.
        assertNull(provider.getLocation());
        Location known = HostDevices.gpsFix(app, 1.0, 2.0, 3.0);
        // The provider is not started yet, so this value can only come from the last known fix.
        assertEquals(known.getLatitude(), provider.getLocation().getLatitude(), 0.0);

        provider.start();
        // The two-millisecond sleep gives the next fix a later timestamp than the known one, so
        // the newer-wins rule can accept it.
        Thread.sleep(2);
        Location newer = HostDevices.gpsFix(app, 4.0, 5.0, 6.0);
        idle();
        assertEquals(newer.getLatitude(), provider.getLocation().getLatitude(), 0.0);

        provider.stop();
        Thread.sleep(2);
        HostDevices.gpsFix(app, 7.0, 8.0, 9.0);
        idle();
        // After stop, the fix at latitude 7.0 is not taken, so the value stays at 4.0.
        assertEquals(newer.getLatitude(), provider.getLocation().getLatitude(), 0.0);
    }

    @Test
    public void anOlderFixDoesNotReplaceANewerOne() {
        LocationProvider provider = new LocationProvider(app);
        // The fixes are given times 2000 and 1000 and fed newest first, so a provider that simply
        // kept the latest call would fail here.
        Location newer = new Location("gps");
        newer.setTime(2000);
        Location older = new Location("network");
        older.setTime(1000);
        provider.onLocationChanged(newer);
        provider.onLocationChanged(older);
        assertEquals(newer, provider.getLocation());
    }
}
