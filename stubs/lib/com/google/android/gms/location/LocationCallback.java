/*
 * Stand-in for com.google.android.gms.location.LocationCallback (Google Play services location),
 * keeping only the member the app overrides.
 */
package com.google.android.gms.location;

/**
 * Receives the fixes FusedLocationProviderClient.requestLocationUpdates delivers.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
