/*
 * An activity that shows the streaming configuration stored in shared preferences, lets the user
 * choose automatic or manual start, and drives a CameraService through its LocalBinder. On each
 * start it checks permissions, starts the service once, binds to it and begins a one-second
 * polling loop; on stop it cancels the loop and unbinds. The polling Runnable reads the
 * CameraStatus taken from the binder on connection and swaps the attach, connection and streaming
 * icons only when a flag changes. Preference changes rebuild the configuration text, and the
 * permission callback re-runs the start path when no result is a denial.
 */
package com.galdetix.helmcam.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galdetix.helmcam.AppResources;
import com.galdetix.helmcam.AppResources.IdRes;
import com.galdetix.helmcam.AppResources.LayoutRes;
import com.galdetix.helmcam.AppResources.StringRes;
import com.galdetix.helmcam.CameraService;
import com.galdetix.helmcam.CameraSettings;
import com.ralvaza.mobilevid.StreamUrl;

import app.util.DocumentOpener;

import java.io.File;
import java.util.ArrayList;

import androidx.core.app.ActivityCompat;

public class HelmCamManager extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    public static final String TAG = "HelmCamManager";

    /**
     * Last values shown by statusUpdater; each poll compares the service status with these, so an
     * icon is only reset when its flag flips.
     */
    public boolean connected;
    public boolean attached;
    public boolean streaming;

    /**
     * Set once the service has been started, so later onStart calls on this instance only bind
     * again instead of starting the service again.
     */
    public boolean serviceStarted;
    /**
     * Tells onStop whether to unbind; it is set right after bindService, before the connection
     * callback has necessarily arrived.
     */
    public boolean bound;
    /**
     * Null until onServiceConnected runs and again after onStop or a disconnect; Start and Stop
     * clicks do nothing while it is null.
     */
    public CameraService.LocalBinder binder;
    public ServiceConnection serviceConnection;
    public Handler handler;

    public SharedPreferences prefs;

    public TextView configText;
    public RadioButton autoButton;
    public RadioButton manualButton;
    public Button startButton;
    public Button stopButton;
    public Button editConfigButton;
    public Button userManualButton;
    public Button aboutButton;
    public ImageView attachImage;
    public ImageView streamingImage;
    public ImageView connectImage;
    public TextView statusText;
    /**
     * Taken once from the binder on connection; statusUpdater polls this object instead of asking
     * the binder again.
     */
    public CameraService.CameraStatus status;

    /**
     * Ties onRequestPermissionsResult to the request made in startCameraIfPermitted; results with
     * any other code are ignored.
     */
    public static final int PERMISSION_REQUEST_CODE = 99;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_helmcammanager);

        this.prefs = this.getSharedPreferences(
                CameraSettings.PREFS_FILE, Context.MODE_PRIVATE);

        this.configText = findViewById(IdRes.mgrTextConfig);
        this.autoButton = findViewById(IdRes.mgrBtnAuto);
        this.manualButton = findViewById(IdRes.mgrBtnManual);
        this.startButton = findViewById(IdRes.mgrBtnStart);
        this.stopButton = findViewById(IdRes.mgrBtnStop);
        this.editConfigButton = findViewById(IdRes.mgrBtnEditConf);
        this.attachImage = findViewById(IdRes.mgrImageAttach);
        this.streamingImage = findViewById(IdRes.mgrImageStreaming);
        this.connectImage = findViewById(IdRes.mgrImageConnect);
        this.statusText = findViewById(IdRes.mgrTextStatus);
        this.aboutButton = findViewById(IdRes.about);
        this.userManualButton = findViewById(IdRes.userManual);
        
        this.userManualButton.setOnClickListener(this);
        this.aboutButton.setOnClickListener(this);
        this.editConfigButton.setOnClickListener(this);
        this.startButton.setOnClickListener(this);
        this.stopButton.setOnClickListener(this);
        this.manualButton.setOnCheckedChangeListener(this);
        this.autoButton.setOnCheckedChangeListener(this);

        this.serviceStarted = false;
        this.bound = false;

        // Registered here and removed in onDestroy, so edits made in SettingsUI refresh the text
        // even while this activity is in the background.
        this.prefs.registerOnSharedPreferenceChangeListener(this);

        // The listeners are attached above, so the radio button checked inside updateConfigText
        // runs onCheckedChanged, which sets whether Start and Stop are enabled.
        this.updateConfigText();

        this.serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder = (CameraService.LocalBinder) service;
                status = binder.getStatus();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) { binder = null; }
        };
        // The no-argument Handler uses the looper of the thread calling onCreate, the main thread,
        // so statusUpdater may touch views directly.
        this.handler = new Handler();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        this.startCameraIfPermitted();
    }

    @Override
    public void onDestroy()
    {
        this.prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    public final void updateConfigText()
    {
        CameraSettings settings = CameraSettings.load(this.prefs);

        StreamUrl url = settings.buildDestinationOrDefault();

        // Checking a button here fires onCheckedChanged, which unchecks the other button and
        // writes autorun back to the preferences.
        if ( settings.autorun ) {
            autoButton.setChecked(true);
        } else {
            manualButton.setChecked(true);
        }

        // Selects the layout: true shows TTL and interface lines, false shows the path line.
        boolean tsOverUDP = false;

        StringBuffer strBufr = new StringBuffer();
        switch (url.protocol) {
            case MPEGTS:
                strBufr.append(this.getString(StringRes.mgrTSoverUDP)).append("\n");
                tsOverUDP = true;
                break;
            case RTSP_MPEGTS:
                strBufr.append("RTSP\n");
                break;
            case RTSPS_MPEGTS:
                strBufr.append("RTSPS\n");
                break;
            default:
                // any other protocol is shown with TTL and interface, like MPEG-TS
                tsOverUDP = true;
                break;
        }

        strBufr.append(this.getString(StringRes.mgrDestination)).append(": ").append(url.host).append("\n");
        strBufr.append(this.getString(StringRes.mgrPort)).append(": ").append(url.port).append("\n");
        // For example, an MPEGTS destination with localPort equal to NO_PORT gets a TTL line with
        // the default text instead of a number.
        if (tsOverUDP) {
            // For UDP destinations localPort is shown as the TTL.
            if (url.localPort == StreamUrl.NO_PORT) {
                strBufr.append(this.getString(StringRes.mgrTTL)).append(": ").append(this.getString(StringRes.mgrDefault)).append("\n");
            }
            else {
                strBufr.append(this.getString(StringRes.mgrTTL)).append(": ").append(url.localPort).append("\n");
            }
            // With no interface the default text is shown; with one set, useNetmon replaces the
            // interface name with the netmon text.
            if (settings.iface == null) {
                strBufr.append(this.getString(StringRes.mgrInterface)).append(": ").append(this.getString(StringRes.mgrDefault)).append("\n");
            }
            else {
                if (settings.useNetmon) {
                    strBufr.append(this.getString(StringRes.mgrInterface)).append(": ").append(this.getString(StringRes.mgrMangedByNetmon)).append("\n");
                }
                else {
                    strBufr.append(this.getString(StringRes.mgrInterface)).append(": ").append(settings.iface).append("\n");
                }
            }
        }
        else {
            strBufr.append(this.getString(StringRes.mgrPath)).append(": ").append(url.path).append("\n");
        }
        strBufr.append(this.getString(StringRes.mgrAlias)).append(": ").append(settings.alias).append("\n");

        strBufr.append("\n");

        // The encoding is shown as the preset's enum constant name.
        strBufr.append(this.getString(StringRes.mgrEncoding)).append(": ").append(settings.preset.name());

        this.configText.setText(strBufr.toString());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        updateConfigText();
    }

    @Override
    public void onClick(View view) {
        // Views are compared by identity; the stop button is the only registered view not matched
        // above, so it lands in the final branch.
        if (view == this.userManualButton) {
            // copy the bundled manual out, then open it
            DocumentOpener.extractAsset(this.getApplicationContext(), "usermanual.pdf", true);
            // The path opened is the external files directory plus the file name, so this relies
            // on extractAsset having written the file there.
            DocumentOpener.openDocument(this.getApplicationContext(),
                    this.getApplicationContext().getExternalFilesDir(null) + File.separator + "usermanual.pdf");
        }
        else if (view == this.aboutButton) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringRes.about);
            builder.setMessage(StringRes.distro_statement);
            builder.show();
        }
        else if (view == this.editConfigButton) {
            Intent intent = new Intent(this, SettingsUI.class);
            startActivity(intent);
        }
        else if (view == this.startButton) {
            // Until the service connection arrives the binder is null and the click is dropped
            // without feedback.
            if ( null != this.binder ) {
                this.binder.startStreaming();
            }
        }
        else {
            if ( null != this.binder ) {
                this.binder.stopStreaming();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Unchecking the other button calls this method again with isChecked false, which is
        // ignored, so only the newly checked button acts.
        if ( isChecked ) {

            // Automatic mode leaves Start and Stop disabled; manual mode enables them.
            if (button == this.autoButton) {
                CameraSettings.setAutorun(this.prefs, true);
                this.startButton.setEnabled(false);
                this.stopButton.setEnabled(false);
                this.manualButton.setChecked(false);
            } else {
                CameraSettings.setAutorun(this.prefs, false);
                this.startButton.setEnabled(true);
                this.stopButton.setEnabled(true);
                this.autoButton.setChecked(false);
            }
        }
    }

    /**
     * Posted by startCameraIfPermitted and rescheduled every 1000 ms by itself until onStop
     * removes it.
     */
    public final Runnable statusUpdater = new Runnable() {
        @Override
        public void run() {
            // Copied to a local so every check and read in this pass uses the same status object.
            final CameraService.CameraStatus status = HelmCamManager.this.status;
            if ( status != null ){
                if ( status.isAttached() != attached ){
                    attached = status.isAttached();
                    attachImage.setImageResource( attached ?
                        AppResources.DrawableRes.usb :
                        AppResources.DrawableRes.nousb);
                }
                // The unlocked padlock means connected.
                if ( status.isConnected() != connected ){
                    connected = status.isConnected();
                    connectImage.setImageResource( connected ?
                            AppResources.DrawableRes.padlockunlocked :
                            AppResources.DrawableRes.padlock);
                }
                if ( status.isStreaming() != streaming ){
                    streaming = status.isStreaming();
                    streamingImage.setImageResource( streaming ?
                            AppResources.DrawableRes.streaming :
                                AppResources.DrawableRes.notstreaming);
                }
                statusText.setText(status.getMessage());
            } else {
                // Before any connection, all icons show the idle state and the initializing
                // message is displayed.
                attachImage.setImageResource(AppResources.DrawableRes.nousb);
                connectImage.setImageResource(AppResources.DrawableRes.padlock);
                streamingImage.setImageResource(AppResources.DrawableRes.notstreaming);
                statusText.setText(AppResources.StringRes.mgrInitializing);
            }
            handler.postDelayed(statusUpdater, 1000);
        }
    };


    @Override
    public void onStop()
    {
        super.onStop();
        // Polling is cancelled before the binder is released, so no further pass runs after this
        // point.
        handler.removeCallbacks(statusUpdater);
        if ( this.bound ) {
            this.unbindService(this.serviceConnection);
            this.bound = false;
        }

        // Clearing the binder makes Start and Stop no-ops until the next bind delivers a new one.
        this.binder = null;
    }

    public final void startCameraIfPermitted()
    {
        ArrayList<String> perms = CameraService.missingPermissions(this);
        if ( perms.isEmpty() ){
            // Asked for on every start where no permission is missing, before the service is
            // started.
            CameraService.requestBatteryExemption(this);
            if ( !this.serviceStarted ) {
                // On API 26 and later the service is started as a foreground service; older
                // versions use startService.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.startForegroundService(new Intent(this, CameraService.class));
                } else {
                    this.startService(new Intent(this, CameraService.class));
                }
                this.serviceStarted = true;
            }
            // Bound on every onStart and unbound in onStop; BIND_AUTO_CREATE creates the service
            // if it is not running.
            this.bindService(
                    new Intent(this, CameraService.class),
                    this.serviceConnection,
                    Context.BIND_AUTO_CREATE);
            this.bound = true;
            this.statusText.setTextColor(Color.WHITE);
            // post runs the first status pass right away rather than after the first one-second
            // delay.
            handler.post(statusUpdater);
        } else {
            this.statusText.setText(StringRes.mgrCamPermissionNeeded);
            this.statusText.setTextColor(Color.RED);
            // The outcome arrives in onRequestPermissionsResult; the red status text stays until a
            // later pass replaces it.
            ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if( requestCode == PERMISSION_REQUEST_CODE ){
            // Any denied permission ends here without a retry; an empty result array passes the
            // loop, and startCameraIfPermitted then checks the permissions again.
            for( int r : grantResults ){
                if (r != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            startCameraIfPermitted();
        }
    }

}
