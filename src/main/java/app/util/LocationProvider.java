/*
 * Keeps the newest location fix from every provider the LocationManager lists. start registers
 * this listener with each provider on the main looper, with a one-second minimum interval and no
 * distance filter, and logs and skips any provider that refuses. onLocationChanged stores a fix
 * unless it is older than the stored one. getLocation returns the stored fix, or, before any
 * arrives, the newest last known fix among the providers. stop removes the one registration from
 * all providers.
 */
package app.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

/**
 * Listens to every location provider the device has and keeps the newest fix.
 */
public class LocationProvider implements LocationListener {
    public static final String TAG = "LocationProvider";
    public static final long MIN_TIME_MS = 1000L;

    public final LocationManager locationManager;
    public Location location;

    public LocationProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start() {
        for (String provider : locationManager.getAllProviders()) {
            try {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0f, this, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException ex) {
                Log.w(TAG, "No updates from provider " + provider, ex);
            }
        }
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    /**
     * The newest fix received, else the newest last known fix of any provider, else null.
     */
    public synchronized Location getLocation() {
        if (location != null) {
            return location;
        }
        Location lastKnown = null;
        for (String provider : locationManager.getAllProviders()) {
            try {
                Location candidate = locationManager.getLastKnownLocation(provider);
                // Only a strictly newer time replaces the candidate, so among equal times the
                // first provider listed wins.
                if (candidate != null && (lastKnown == null || candidate.getTime() > lastKnown.getTime())) {
                    lastKnown = candidate;
                }
            } catch (SecurityException | IllegalArgumentException ex) {
                Log.w(TAG, "No last location from provider " + provider, ex);
            }
        }
        return lastKnown;
    }

    @Override
    public synchronized void onLocationChanged(Location fix) {
        // An equal time also replaces the stored fix, so the fix delivered last wins a tie.
        if (location == null || fix.getTime() >= location.getTime()) {
            location = fix;
        }
    }
}
