/*
 * Tests InterfaceNames under Robolectric. setUp clears the shared network map and swaps the static
 * handler for one that checks each message's what and records its obj. update runs updateNetworks,
 * then idles the main looper so posted messages arrive before it returns their objects. Entries
 * are comma-separated, and the assertions read the name from field one, the address from field two
 * and the status from field four. The tests check the broadcast round trip and settings lookup,
 * skipping of short entries, which changes post a message, and the four statuses that drop an
 * entry.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galdetix.helmcam.CameraSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterfaceNamesTest {
    static final int WHAT = 7;
    final Application app = RuntimeEnvironment.getApplication();
    final List<Object> updates = new ArrayList<>();

    @Before
    public void setUp() {
        // The map and handler are static, so without this one test's networks would leak into the
        // next.
        InterfaceNames.networks.clear();
        InterfaceNames.handler = new Handler(Looper.getMainLooper(), (Message message) -> {
            assertEquals(WHAT, message.what);
            updates.add(message.obj);
            return true;
        });
        InterfaceNames.what = WHAT;
    }

    List<Object> update(String... entries) {
        updates.clear();
        InterfaceNames.updateNetworks(entries);
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so the next clear does not empty a list already returned.
        return new ArrayList<>(updates);
    }

    @Test
    public void followsTheNetworkMonitorAndFeedsTheSettings() {
        // Registering broadcasts ACTION_LIST_NETWORKS to ask for the current list, and the reply
        // arrives as ACTION_NETWORK_LIST.
        InterfaceNames.register(app, InterfaceNames.handler, WHAT);
        assertEquals(InterfaceNames.ACTION_LIST_NETWORKS, shadowOf(app).getBroadcastIntents().get(0).getAction());

        app.sendBroadcast(new Intent(InterfaceNames.ACTION_NETWORK_LIST)
                .putExtra("networks", new String[] {"radio0,10.9.0.2,x,10.9.0.2,a,b,c"}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("radio0"), updates);
        assertEquals("10.9.0.2", InterfaceNames.getAddresses().get("radio0"));

        CameraSettings settings = CameraSettings.load(app.getSharedPreferences(CameraSettings.PREFS_FILE, 0));
        settings.useNetmon = true;
        settings.iface = "radio0";
        // With useNetmon and an interface set, resolveHost returns that interface's address from
        // InterfaceNames, and an unknown interface gives null.
        assertEquals("10.9.0.2", settings.resolveHost());
        settings.iface = "radio1";
        assertNull(settings.resolveHost());

        // After unregistering, the status broadcast is not received, so radio1 never gains a
        // status.
        InterfaceNames.unregister(app);
        app.sendBroadcast(new Intent(InterfaceNames.ACTION_STATUS_CHANGED)
                .putExtra("networks", new String[] {"radio1,10.9.1.2,x,up,a,b,c"}));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(InterfaceNames.getStatus("radio1"));
    }

    @Test
    public void updatesSkipShortEntriesAndReportOnlyNewEntriesOrStatusChanges() {
        // Entries with fewer than seven fields are skipped, and the second shows that a trailing
        // comma does not add a seventh.
        assertEquals(List.of(), update("a,1,x,up,e,f", "b,1,x,up,e,f,"));
        assertTrue(InterfaceNames.networks.isEmpty());

        assertEquals(List.of("a"), update("a,10.0.0.1,x,up,e,f,g"));
        // An address change alone updates the map but posts nothing, while the status change below
        // posts the name.
        assertEquals(List.of(), update("a,10.0.0.9,x,up,e,f,g"));
        assertEquals("10.0.0.9", InterfaceNames.getAddresses().get("a"));
        assertEquals(List.of("a"), update("a,10.0.0.9,x,down,e,f,g"));
        assertEquals("down", InterfaceNames.getStatus("a"));
    }

    @Test
    public void fourStatusesRemoveTheEntryWithoutAMessage() {
        // Each of these statuses removes an existing entry and posts no message.
        for (String status : new String[] {"dhcp", "none", "ignored", "unconfigured"}) {
            update("a,10.0.0.1,x,up,e,f,g");
            assertEquals(List.of(), update("a,10.0.0.1,x," + status + ",e,f,g"));
            assertFalse(status, InterfaceNames.networks.containsKey("a"));
        }
    }
}
