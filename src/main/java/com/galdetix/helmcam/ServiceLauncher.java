/*
 * Starts CameraService when no permission is missing, and otherwise opens the HelmCamManager
 * screen. launchService holds that decision and serves both the launch receiver and this activity,
 * which runs it once in onCreate and then finishes.
 */
package com.galdetix.helmcam;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.galdetix.helmcam.ui.HelmCamManager;

import java.util.List;

public class ServiceLauncher extends AppCompatActivity {

    public final static String TAG = "HelmCamServiceLauncher";

    public static void launchService(Context runningActivity) {
        // Start the service if permissions are all set up, otherwise show the manager
        List<String> missingPermissions = CameraService.missingPermissions(runningActivity);
        if (missingPermissions.isEmpty()) {
            Log.i(TAG, "Starting service");

            // The battery exemption is requested before every start, not only the first.
            CameraService.requestBatteryExemption(runningActivity);

            // start the service immediately
            Intent svc = new Intent(runningActivity, CameraService.class);
            // From API 26 on, a service started from the background must go through
            // startForegroundService, and the platform then expects it to call startForeground
            // promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                runningActivity.startForegroundService(svc);
            } else {
                runningActivity.startService(svc);
            }
        }else {
            Log.i(TAG, "Permissions lacking, opening manager");
            Intent manager = new Intent(runningActivity, HelmCamManager.class);
            // The launch receiver's context is not an activity.
            manager.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            runningActivity.startActivity(manager);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        launchService(this);

        // this activity is no longer necessary
        finish();
    }
}
