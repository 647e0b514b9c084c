/*
 * Stand-in for com.google.android.gms.location.SettingsClient (Google Play services location).
 * The real checkLocationSettings returns a Task<LocationSettingsResponse> from
 * play-services-tasks, which is not on this build's classpath; the app never reads that result,
 * so this stand-in checks LocationManager's providers and returns whether they are on.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * True when every request can be served: GPS on for high-accuracy requests, GPS or network on
     * for the others.
     */
    public boolean checkLocationSettings(LocationSettingsRequest request) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        for (LocationRequest locationRequest : request.locationRequests()) {
            if (locationRequest.priority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? !gps : !(gps || network)) {
                return false;
            }
        }
        return true;
    }
}
