/*
 * Drives the settings screen under Robolectric against preferences seeded by a ServiceHarness,
 * checking what the form shows, what a save writes back and which inputs it refuses. Each test
 * builds the activity through open(), changes fields or buttons, then clicks save or cancel and
 * reads the stored values back with CameraSettings.load. Refusals go through assertRefused, which
 * compares the whole preference map before and after the click, so a partial write on bad input
 * also fails. The first test also opens HelmCamManager to confirm that saved values reach its
 * summary text.
 */
package com.galdetix.helmcam.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ArrayAdapter;

import com.galdetix.helmcam.AppResources.StringRes;
import com.galdetix.helmcam.CameraSettings;
import com.galdetix.helmcam.ServiceHarness;
import com.ralvaza.mobilevid.StreamUrl.StreamProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsUITest {
    /**
     * The harness owns the preferences every test reads, and its constructor argument shows up on
     * the form as the stored port "45740".
     */
    final ServiceHarness harness = new ServiceHarness(45740);

    /**
     * setup() takes the activity through create, start and resume, so the fields already hold the
     * loaded settings before a test touches them.
     */
    SettingsUI open() {
        return Robolectric.buildActivity(SettingsUI.class).setup().get();
    }

    /**
     * A snapshot of getAll().toString() catches any key that is written, removed or changed. The
     * screen must also stay open so the user can correct the field.
     */
    void assertRefused(SettingsUI screen, int message) {
        String before = harness.prefs().getAll().toString();
        screen.saveButton.performClick();
        // getTextOfLatestToast returns only the newest toast, so inside a loop each check sees the
        // message from its own click.
        assertEquals(harness.app.getString(message), ShadowToast.getTextOfLatestToast());
        assertEquals(before, harness.prefs().getAll().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void showsEditsAndSavesTheSettings() {
        // Seeding an alias before opening proves the form loads stored values rather than
        // defaults.
        harness.edit(settings -> settings.alias = "HELM_1");
        // The uuid is read before any edit so the last check can show that a save keeps it instead
        // of making a new one.
        String uuid = CameraSettings.load(harness.prefs()).uuid;
        SettingsUI screen = open();
        assertTrue(screen.udpButton.isChecked());
        assertEquals("127.0.0.1", screen.hostField.getText().toString());
        assertEquals("45740", screen.portField.getText().toString());
        assertTrue(screen.ttlDefaultButton.isChecked());
        assertEquals(0, screen.mcastIfaceSpinner.getSelectedItemPosition());
        assertEquals("HELM_1", screen.aliasField.getText().toString());

        // Choosing RTSP is stored as StreamProtocol.RTSP_MPEGTS, and the path typed afterwards is
        // saved with it.
        screen.rtspButton.performClick();
        screen.hostField.setText("camera.local");
        screen.portField.setText("8554");
        screen.pathField.setText("live");
        screen.aliasField.setText("HELM_2");
        screen.encodingSpinner.setSelection(CameraSettings.Encoding.LARGE.ordinal());
        screen.saveButton.performClick();

        assertEquals(harness.app.getString(StringRes.settingsConfigSaved), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        CameraSettings saved = CameraSettings.load(harness.prefs());
        assertEquals(StreamProtocol.RTSP_MPEGTS, saved.format);
        assertEquals("camera.local", saved.host);
        assertEquals(8554, saved.port);
        assertEquals("live", saved.path);
        // TTL and interface keep their untouched defaults, AUTO_TTL and null, when the format is
        // RTSP.
        assertEquals(CameraSettings.AUTO_TTL, saved.ttl);
        assertNull(saved.iface);
        assertEquals("HELM_2", saved.alias);
        assertEquals(CameraSettings.Encoding.LARGE, saved.preset);
        assertEquals(uuid, saved.uuid);

        // A fresh HelmCamManager reads the same preferences, and its summary starts with format,
        // destination, port, path and alias lines in that order.
        HelmCamManager manager = Robolectric.buildActivity(HelmCamManager.class).setup().get();
        assertTrue(manager.configText.getText().toString().startsWith("RTSP\nDestination: camera.local\nPort: 8554\nPath: live\nAlias: HELM_2"));
    }

    @Test
    public void cancelStoresNothing() {
        SettingsUI screen = open();
        // The host is edited after the snapshot, so an unchanged map shows that cancel dropped the
        // edit.
        String before = harness.prefs().getAll().toString();
        screen.hostField.setText("10.1.1.1");
        screen.cancelButton.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(before, harness.prefs().getAll().toString());
    }

    @Test
    public void savesUdpWithAutomaticPortTtlAndInterface() {
        SettingsUI screen = open();
        // Automatic port stores AUTO_PORT instead of the text in the port field.
        screen.portAutoButton.performClick();
        screen.ttlButton.performClick();
        // "0" is accepted, while 256 and -1 are refused in refusesATtlOutsideTheRange, so a manual
        // TTL runs from 0 to 255.
        screen.ttlField.setText("0");
        // Position 0 of the interface spinner is saved as a null iface, as the first test shows.
        // Position 1 stores the name at index 1 of interfaceNames.
        screen.mcastIfaceSpinner.setSelection(1);
        screen.useNetmonCheckbox.setChecked(true);
        screen.saveButton.performClick();
        CameraSettings saved = CameraSettings.load(harness.prefs());
        assertEquals(CameraSettings.AUTO_PORT, saved.port);
        assertEquals(0, saved.ttl);
        assertEquals(screen.interfaceNames.get(1), saved.iface);
        assertTrue(saved.useNetmon);
    }

    @Test
    public void refusesAnInvalidHost() {
        SettingsUI screen = open();
        // Covers empty and blank text, an octet above 255, a three-part address, an underscore, a
        // leading hyphen and an empty label. The same screen is reused, so each refusal must leave
        // the preferences exactly as before.
        for (String host : new String[] {"", "  ", "256.1.1.1", "1.2.3", "bad_host", "-cam.local", "cam..local"}) {
            screen.hostField.setText(host);
            assertRefused(screen, StringRes.errInvalidIPHost);
        }
        // Hyphens inside a label are allowed, and after the refusals a valid name still saves
        // normally.
        screen.hostField.setText("cam-1.example.org");
        screen.saveButton.performClick();
        assertEquals("cam-1.example.org", CameraSettings.load(harness.prefs()).host);
    }

    @Test
    public void refusesAManualPortOutsideTheRange() {
        SettingsUI screen = open();
        // A manual port must parse and fall within 1 to 65535. Empty and non-numeric text gets the
        // same message.
        for (String port : new String[] {"0", "65536", "", "x"}) {
            screen.portField.setText(port);
            assertRefused(screen, StringRes.errInvalidPort);
        }
    }

    @Test
    public void refusesATtlOutsideTheRange() {
        SettingsUI screen = open();
        // Manual TTL is chosen first because the TTL field stays disabled under the default TTL
        // button.
        screen.ttlButton.performClick();
        for (String ttl : new String[] {"256", "-1", ""}) {
            screen.ttlField.setText(ttl);
            assertRefused(screen, StringRes.errInvalidTTL);
        }
    }

    @Test
    public void refusesAMissingEncodingPreset() {
        SettingsUI screen = open();
        // An empty adapter leaves the spinner with no selection, and save reports that as invalid
        // encoding settings.
        screen.encodingSpinner.setAdapter(new ArrayAdapter<String>(screen, android.R.layout.simple_spinner_item));
        assertRefused(screen, StringRes.errInvalidEncodingSettings);
    }

    @Test
    public void showsTheControlsOfEachFormat() {
        SettingsUI screen = open();
        // In the default UDP format, the path is disabled with its explanation shown, and the TTL,
        // interface and Netmon controls are usable while the TTL field itself waits for manual
        // TTL.
        assertFalse(screen.pathField.isEnabled());
        assertEquals(View.VISIBLE, screen.pathDisabledText.getVisibility());
        assertTrue(screen.ttlButton.isEnabled() && screen.mcastIfaceSpinner.isEnabled() && screen.useNetmonCheckbox.isEnabled());
        assertEquals(View.GONE, screen.ttlNotEnabledText.getVisibility());
        assertEquals(View.GONE, screen.mcastNotEnabledText.getVisibility());
        assertFalse(screen.ttlField.isEnabled());

        screen.portAutoButton.performClick();
        assertFalse(screen.portField.isEnabled());
        // Automatic port is picked under UDP first. Switching to RTSPS disables that option and
        // turns manual port back on with an enabled field.
        screen.rtspsButton.performClick();
        assertTrue(screen.pathField.isEnabled());
        assertEquals(View.GONE, screen.pathDisabledText.getVisibility());
        assertFalse(screen.ttlButton.isEnabled() || screen.ttlField.isEnabled() || screen.mcastIfaceSpinner.isEnabled()
                || screen.useNetmonCheckbox.isEnabled() || screen.portAutoButton.isEnabled());
        assertEquals(View.VISIBLE, screen.ttlNotEnabledText.getVisibility());
        assertEquals(View.VISIBLE, screen.mcastNotEnabledText.getVisibility());
        assertTrue(screen.portManualButton.isChecked() && screen.portField.isEnabled());
    }
}
