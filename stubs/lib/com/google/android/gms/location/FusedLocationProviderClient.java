/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services
 * location). The real client needs the Google Play services app of a device; this one asks
 * android.location.LocationManager's GPS and network providers for updates and hands each fix to
 * the LocationCallback as a LocationResult, on the given Looper, until removeLocationUpdates. The
 * real requestLocationUpdates and removeLocationUpdates return a Task<Void> (play-services-tasks,
 * not on this build's classpath) that the app never reads, so these return nothing.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FusedLocationProviderClient {

    /** The LocationManager listeners serving each callback (across clients, as on a device). */
    private static final Map<LocationCallback, List<android.location.LocationListener>> LISTENERS = new WeakHashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Requests updates from GPS (for high accuracy) and the network provider, at the request's
     * interval and smallest displacement; fixes coming sooner than the fastest interval after the
     * last one handed on are dropped, as the fused provider does.
     *
     * @throws SecurityException when no location permission is granted, as LocationManager does.
     */
    @SuppressWarnings("MissingPermission")
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        if (request.priority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);

        // One listener per provider, sharing the time of the last fix handed on.
        final long fastestInterval = request.fastestInterval();
        final long[] lastDeliveredAt = {-1};
        List<String> available = locationManager.getAllProviders();
        for (String provider : providers) {
            if (!available.contains(provider)) {
                continue;
            }
            android.location.LocationListener listener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    long now = SystemClock.elapsedRealtime();
                    if (lastDeliveredAt[0] >= 0 && now - lastDeliveredAt[0] < fastestInterval) {
                        return;
                    }
                    lastDeliveredAt[0] = now;
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            locationManager.requestLocationUpdates(provider, request.interval(),
                    request.smallestDisplacement(), listener, looper);
            // A second request with the same callback adds listeners beside the earlier ones,
            // unlike the real client, which replaces the earlier request.
            synchronized (LISTENERS) {
                List<android.location.LocationListener> listeners = LISTENERS.get(callback);
                if (listeners == null) {
                    listeners = new ArrayList<>();
                    LISTENERS.put(callback, listeners);
                }
                listeners.add(listener);
            }
        }
    }

    /** Stops the updates requested for the callback. */
    public void removeLocationUpdates(LocationCallback callback) {
        List<android.location.LocationListener> listeners;
        synchronized (LISTENERS) {
            listeners = LISTENERS.remove(callback);
        }
        if (listeners == null) {
            return;
        }
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (android.location.LocationListener listener : listeners) {
            locationManager.removeUpdates(listener);
        }
    }
}
