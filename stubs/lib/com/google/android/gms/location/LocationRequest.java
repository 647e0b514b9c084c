/*
 * Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location).
 * The real fused location provider needs the Google Play services app of a device; this stand-in
 * keeps only the members the app calls, and FusedLocationProviderClient serves the request from
 * android.location.LocationManager.
 */
package com.google.android.gms.location;

/**
 * How often and how accurately locations are wanted.
 */
public final class LocationRequest {

    /** GPS first, with the network provider as well. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = 102;
    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private float smallestDisplacement = 0f;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Takes negative values, unlike the real class, which throws IllegalArgumentException.
     */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    int priority() {
        return priority;
    }

    long interval() {
        return interval;
    }

    long fastestInterval() {
        return fastestInterval;
    }

    float smallestDisplacement() {
        return smallestDisplacement;
    }
}
