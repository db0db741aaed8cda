/*
 * Gets a location fix by asking every enabled provider for updates on a background HandlerThread
 * while the calling thread waits up to six seconds. The listener keeps the best fix in
 * currentLocation and quits the looper once a fix is fresh and accurate enough or every provider
 * has answered, which ends the wait. The provider list, current fix, looper and quit flag are
 * shared between the calling thread and the handler thread, and they persist on the instance
 * between calls.
 */
package com.selrelix;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Date;

public class SelreLixLocationManager {

    private static final String TAG = SelreLixLocationManager.class.getSimpleName();

    /**
     * Fix age limit in milliseconds (five minutes).
     */
    private static final int LOCATION_TTL = 5 * 60 * 1000;
    private static final int LOCATION_UPDATE_MIN_TIME = 500;
    private static final int LOCATION_UPDATE_TIMEOUT = 6000;
    /**
     * Largest accepted accuracy radius, in meters as Location reports it.
     */
    private static final int DESIRED_ACCURACY = 100;

    private LocationManager locationManager;
    private LocationListener locationListener;
    private HandlerThread handlerThread;
    private Looper looper;
    private boolean looperQuit;
    /**
     * Providers that have not answered yet; the listener removes each one when its first fix
     * arrives.
     */
    private ArrayList<String> providers = new ArrayList<String>();

    private Location currentLocation;

    public LocationInfo getLocationInfo() {
        // Get the location manager and check whether the mock locations are allowed
        locationManager = (LocationManager) SelreLix.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Mock locations are refused unless the SDK is set to allow them, checked before any
        // provider is asked.
        if (!SelreLix.isMockLocationAllowed() && Settings.Secure.getString(SelreLix.getApplication().getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION).equals("1")) {
            throw new SelreLixException(SelreLix.MESSAGE_MOCK_LOCATION_ENABLED);
        }
        // Get the enabled location providers
        for (String provider : locationManager.getProviders(true)) {
            providers.add(provider);
        }
        // Get the current location
        if (!providers.isEmpty()) {
            try {
                // Spawn a new thread for waiting location updates
                handlerThread = new HandlerThread(TAG);
                handlerThread.start();
                // getLooper blocks until the new thread has its looper ready, so requests below
                // have a looper to post to.
                looper = handlerThread.getLooper();
                locationListener = new SelreLixLocationListener();
                // A copy, because a fix can take its provider off the list while the others are
                // still being asked.
                for (String provider : new ArrayList<String>(providers)) {
                    // Minimum distance 0 and 500 ms interval; callbacks run on the handler thread,
                    // not the caller's.
                    locationManager.requestLocationUpdates(provider, LOCATION_UPDATE_MIN_TIME, 0f, locationListener, looper);
                }
                // Returns when the listener quits the looper and the thread ends, or after six
                // seconds, whichever comes first.
                handlerThread.join(LOCATION_UPDATE_TIMEOUT);
            } catch (InterruptedException exc) {
                // The caller's interrupt stays set for it to see.
                Thread.currentThread().interrupt();
            } finally {
                // If no fix ended the wait (timeout or interrupt), the looper is quit here so the
                // handler thread stops.
                if (!looperQuit) {
                    looper.quit();
                }
            }
            // One call unregisters the listener from all providers it was registered with.
            locationManager.removeUpdates(locationListener);
        } else {
            SelreLix.logWithTag(TAG, "No location providers available.");
            // The looper can be non-null here only from an earlier call on this instance.
            if (looper != null) {
                looper.quit();
            }
        }
        LocationInfo result = new LocationInfo();
        result.location = currentLocation;
        // With no fix, location is null and accurate is false.
        result.accurate = isLocationGoodEnough(currentLocation);
        return result;
    }

    /**
     * For example, a fix taken two minutes ago with a 30 m radius passes; one six minutes old or
     * with 150 m fails.
     */
    private boolean isLocationGoodEnough(Location location) {
        long ms = new Date().getTime();
        return location != null && ms - location.getTime() <= LOCATION_TTL && location.hasAccuracy() && location.getAccuracy() <= DESIRED_ACCURACY;
    }

    private void updateCurrentLocation(Location location) {
        if (location != null) {
            if (currentLocation == null) {
                // Old location is absent
                currentLocation = location;
            } else { // Decide which location more up to date and/or has better accuracy
                long ms = new Date().getTime();
                Location oldLocation = currentLocation;
                Location newLocation = location;
                // A new fix replaces the old when it alone is accurate, when only the old one is
                // stale, or when both are accurate, the new one is fresh and its radius is no
                // larger (ties go to the new). For example, old 50 m and new 20 m, both fresh,
                // picks the new; new 150 m against old 50 m keeps the old.
                boolean oldLocationObsolete = ms - oldLocation.getTime() > LOCATION_TTL;
                boolean newLocationObsolete = ms - newLocation.getTime() > LOCATION_TTL;
                boolean oldLocationAccuracyOK = oldLocation.hasAccuracy() && oldLocation.getAccuracy() <= DESIRED_ACCURACY;
                boolean newLocationAccuracyOK = newLocation.hasAccuracy() && newLocation.getAccuracy() <= DESIRED_ACCURACY;
                boolean newLocationMoreAccurate;
                if (newLocationAccuracyOK && !oldLocationAccuracyOK) {
                    newLocationMoreAccurate = true;
                } else if (oldLocationObsolete && !newLocationObsolete) {
                    newLocationMoreAccurate = true;
                } else if (!newLocationObsolete && oldLocationAccuracyOK && newLocationAccuracyOK) {
                    newLocationMoreAccurate = newLocation.getAccuracy() <= oldLocation.getAccuracy();
                } else {
                    newLocationMoreAccurate = false;
                }
                if (newLocationMoreAccurate) {
                    currentLocation = location;
                }
            }
        }
    }

    private class SelreLixLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            long ms = new Date().getTime();
            // On an emulator fixes are stamped with the current time so they pass the age check.
            if (SelreLix.isEmulator()) {
                location.setTime(ms);
            }
            updateCurrentLocation(location);
            providers.remove(location.getProvider());
            // Quitting ends handlerThread, which releases the join in getLocationInfo.
            if (isLocationGoodEnough(location) || providers.isEmpty()) {
                looperQuit = true;
                looper.quit();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}

    }

    /**
     * Result of one lookup; location may be null, and accurate says whether it passed the age and
     * radius checks.
     */
    public static class LocationInfo {

        public Location location;
        public boolean accurate;

    }

}
