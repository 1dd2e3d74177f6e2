/*
 * Logs the intent it receives and hands its context to ServiceLauncher.launchService, which either
 * starts the service or opens the manager.
 */
package com.galdetix.helmcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServiceLaunchReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(ServiceLauncher.TAG, "service launch receiver invoked with intent " + intent);

        ServiceLauncher.launchService(context);
    }
}
