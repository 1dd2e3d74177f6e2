/*
 * Activity that shows the saved CameraSettings in form controls and writes a new CameraSettings
 * only after save has validated every entry. onCreate loads the settings from the shared
 * preferences file, builds the interface list, and fills the controls through showSettings before
 * attaching any listener, so filling them triggers no callback of this class. A change in the
 * format, port or TTL radio group reruns updateControls, which enables only the controls that
 * apply to the chosen format. Cancel closes the activity without storing anything.
 */
package com.galdetix.helmcam.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galdetix.helmcam.AppResources.IdRes;
import com.galdetix.helmcam.AppResources.LayoutRes;
import com.galdetix.helmcam.AppResources.StringRes;
import com.galdetix.helmcam.CameraSettings;
import com.ralvaza.mobilevid.StreamUrl.StreamProtocol;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Edits the stream settings that CameraSettings loads and saves; save stores them only when every
 * entry is valid.
 */
public class SettingsUI extends AppCompatActivity
        implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    public static final String TAG = "HelmCamSettings";

    public static final Pattern IPV4_ADDRESS = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    /**
     * The lookahead limits the whole name to 1..253 characters. Each dot-separated label is 1..63
     * letters, digits or hyphens and neither starts nor ends with a hyphen.
     */
    public static final Pattern HOST_NAME = Pattern.compile(
            "(?=.{1,253}$)[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");

    public SharedPreferences prefs;
    public CameraSettings settings;
    /**
     * Index in this list equals the interface spinner position, and save maps the selected
     * position back through it.
     */
    public final List<String> interfaceNames = new ArrayList<>();

    public RadioGroup formatGroup;
    public RadioButton udpButton;
    public RadioButton rtspButton;
    public RadioButton rtspsButton;
    public EditText hostField;
    public EditText portField;
    public RadioGroup portControls;
    public RadioButton portAutoButton;
    public RadioButton portManualButton;
    public EditText pathField;
    public TextView pathDisabledText;
    public RadioGroup ttlControls;
    public RadioButton ttlDefaultButton;
    public RadioButton ttlButton;
    public EditText ttlField;
    public TextView ttlNotEnabledText;
    public Spinner mcastIfaceSpinner;
    public TextView mcastNotEnabledText;
    public CheckBox useNetmonCheckbox;
    public EditText aliasField;
    public Spinner encodingSpinner;
    public Button saveButton;
    public Button cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_settings);
        prefs = getSharedPreferences(CameraSettings.PREFS_FILE, Context.MODE_PRIVATE);
        settings = CameraSettings.load(prefs);

        formatGroup = findViewById(IdRes.groupFormat);
        udpButton = findViewById(IdRes.settingsBtnFormatUDP);
        rtspButton = findViewById(IdRes.settingsBtnFormatRTSP);
        rtspsButton = findViewById(IdRes.settingsBtnFormatRTSPS);
        hostField = findViewById(IdRes.settingsFieldIP);
        portField = findViewById(IdRes.settingsFieldPort);
        portControls = findViewById(IdRes.settingsPortControls);
        portAutoButton = findViewById(IdRes.settingsBtnPortAuto);
        portManualButton = findViewById(IdRes.settingsBtnPortManual);
        pathField = findViewById(IdRes.settingsFieldPath);
        pathDisabledText = findViewById(IdRes.settingsPathDisabled);
        ttlControls = findViewById(IdRes.settingsTTLControls);
        ttlDefaultButton = findViewById(IdRes.settingsBtnTTLDefault);
        ttlButton = findViewById(IdRes.settingsBtnTTL);
        ttlField = findViewById(IdRes.settingsFieldTTL);
        ttlNotEnabledText = findViewById(IdRes.settingsTextviewTTLNotEnabled);
        mcastIfaceSpinner = findViewById(IdRes.settingsSpinnerMcastIfaces);
        mcastNotEnabledText = findViewById(IdRes.settingsTextviewMcastNotEnabled);
        useNetmonCheckbox = findViewById(IdRes.settingsCheckboxMCastUseNetmon);
        aliasField = findViewById(IdRes.settingsFieldAlias);
        encodingSpinner = findViewById(IdRes.settingsSpinnerEncoding);
        saveButton = findViewById(IdRes.settingsBtnSave);
        cancelButton = findViewById(IdRes.settingsBtnCancel);

        // Entry 0 stands for no chosen interface: save stores null for it, and showSettings
        // selects it when iface is null.
        interfaceNames.add(getString(StringRes.settingSystemDefault));
        try {
            // If listing fails, only the default entry, plus any saved interface added below, is
            // offered.
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                interfaceNames.add(iface.getName());
            }
        } catch (SocketException e) {
            Log.e(TAG, "Could not list network interfaces", e);
        }
        // A saved interface that is not present now stays selectable.
        if (settings.iface != null && !interfaceNames.contains(settings.iface)) {
            interfaceNames.add(settings.iface);
        }
        mcastIfaceSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, interfaceNames));

        showSettings();

        formatGroup.setOnCheckedChangeListener(this);
        portControls.setOnCheckedChangeListener(this);
        ttlControls.setOnCheckedChangeListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public final void showSettings() {
        // Every format other than the two RTSP ones, MPEGTS included, checks the UDP button.
        switch (settings.format) {
            case RTSP_MPEGTS:
                rtspButton.setChecked(true);
                break;
            case RTSPS_MPEGTS:
                rtspsButton.setChecked(true);
                break;
            default:
                udpButton.setChecked(true);
                break;
        }
        hostField.setText(settings.host);
        // With AUTO_PORT the port field keeps the text it already has.
        if (settings.port == CameraSettings.AUTO_PORT) {
            portAutoButton.setChecked(true);
        } else {
            portManualButton.setChecked(true);
            portField.setText(String.valueOf(settings.port));
        }
        pathField.setText(settings.path);
        if (settings.ttl == CameraSettings.AUTO_TTL) {
            ttlDefaultButton.setChecked(true);
        } else {
            ttlButton.setChecked(true);
            ttlField.setText(String.valueOf(settings.ttl));
        }
        // indexOf cannot return -1 here, because onCreate appended any saved name the device did
        // not list.
        mcastIfaceSpinner.setSelection(settings.iface == null ? 0 : interfaceNames.indexOf(settings.iface));
        useNetmonCheckbox.setChecked(settings.useNetmon);
        aliasField.setText(settings.alias);
        // The spinner position is the Encoding ordinal, and save converts it back with
        // values()[position], so the spinner entries must stay in Encoding declaration order.
        encodingSpinner.setSelection(settings.preset.ordinal());
        updateControls();
    }

    /**
     * TTL, interface and automatic port are UDP settings, the path an RTSP/RTSPS one.
     */
    public final void updateControls() {
        boolean udp = udpButton.isChecked();
        // Automatic port is a UDP option. Checking the manual button here fires onCheckedChanged,
        // which reruns this method; the second pass finds manual already checked and changes
        // nothing more.
        if (!udp && portAutoButton.isChecked()) {
            portManualButton.setChecked(true);
        }
        portAutoButton.setEnabled(udp);
        // The port field is editable in manual mode for every format.
        portField.setEnabled(portManualButton.isChecked());
        pathField.setEnabled(!udp);
        pathDisabledText.setVisibility(udp ? View.VISIBLE : View.GONE);
        ttlDefaultButton.setEnabled(udp);
        ttlButton.setEnabled(udp);
        // The TTL field needs both UDP and the explicit TTL button.
        ttlField.setEnabled(udp && ttlButton.isChecked());
        ttlNotEnabledText.setVisibility(udp ? View.GONE : View.VISIBLE);
        mcastIfaceSpinner.setEnabled(udp);
        useNetmonCheckbox.setEnabled(udp);
        mcastNotEnabledText.setVisibility(udp ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateControls();
    }

    @Override
    public void onClick(View view) {
        // Only save and cancel are registered, so any other view here is cancel.
        if (view == saveButton) {
            save();
        } else {
            finish();
        }
    }

    public static boolean isValidHost(String host) {
        // All-numeric names can only be IPv4 addresses; no lookup is made here.
        if (host.matches("[0-9.]+")) {
            return IPV4_ADDRESS.matcher(host).matches();
        }
        return HOST_NAME.matcher(host).matches();
    }

    /**
     * The number in the field when it lies in min..max, else null.
     */
    public static Integer parseInRange(EditText field, int min, int max) {
        try {
            // Surrounding spaces are trimmed. Empty text, non-digits and values beyond int range
            // throw and give null. e.g. " 8080 " in 1..65535 gives 8080, and "70000" gives null.
            int value = Integer.parseInt(field.getText().toString().trim());
            return (value >= min && value <= max) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public final void save() {
        // An unchecked RTSP and RTSPS pair means UDP, sent as plain MPEGTS.
        StreamProtocol format = rtspButton.isChecked() ? StreamProtocol.RTSP_MPEGTS
                : rtspsButton.isChecked() ? StreamProtocol.RTSPS_MPEGTS : StreamProtocol.MPEGTS;
        boolean udp = format == StreamProtocol.MPEGTS;
        String host = hostField.getText().toString().trim();
        // Checks run in the order host, port, TTL, encoding. The first failure shows its message
        // and returns, leaving the activity open and nothing stored.
        if (!isValidHost(host)) {
            showMessage(StringRes.errInvalidIPHost);
            return;
        }
        // The automatic port can only remain checked for UDP, since updateControls switches the
        // other formats to manual.
        Integer port = CameraSettings.AUTO_PORT;
        if (portManualButton.isChecked()) {
            port = parseInRange(portField, 1, 65535);
            if (port == null) {
                showMessage(StringRes.errInvalidPort);
                return;
            }
        }
        Integer ttl = CameraSettings.AUTO_TTL;
        // For RTSP and RTSPS the TTL is stored as AUTO_TTL whatever the field holds.
        if (udp && ttlButton.isChecked()) {
            ttl = parseInRange(ttlField, 0, 255);
            if (ttl == null) {
                showMessage(StringRes.errInvalidTTL);
                return;
            }
        }
        int preset = encodingSpinner.getSelectedItemPosition();
        // INVALID_POSITION means no encoding entry is selected.
        if (preset == AdapterView.INVALID_POSITION) {
            showMessage(StringRes.errInvalidEncodingSettings);
            return;
        }
        int ifacePosition = mcastIfaceSpinner.getSelectedItemPosition();
        // Position 0, the default entry, and -1, no selection, both store a null interface.
        String iface = ifacePosition > 0 ? interfaceNames.get(ifacePosition) : null;
        // The path and netmon flag are stored for every format. autorun and uuid are copied from
        // the loaded settings because this form does not edit them.
        new CameraSettings(CameraSettings.Encoding.values()[preset], format, host, port,
                pathField.getText().toString().trim(), ttl, iface, useNetmonCheckbox.isChecked(),
                settings.autorun, settings.uuid, aliasField.getText().toString().trim()).save(prefs);
        showMessage(StringRes.settingsConfigSaved);
        // The activity closes only after the settings are stored.
        finish();
    }

    public final void showMessage(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
