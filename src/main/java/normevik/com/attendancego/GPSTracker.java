package normevik.com.attendancego;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * The device's position from LocationManager's GPS and network providers: the newest of their
 * last known fixes when made, kept fresh by one update listener that every tracker shares (so a
 * tracker made on every timer tick does not add a listener each time).
 */
public class GPSTracker {

    // Updates at most every 5 s or 10 m.
    private static final long MIN_TIME_BW_UPDATES = 5000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    // The freshest fix the shared listener has received, and the LocationManager it listens on.
    private static Location latestLocation;
    /**
     * Static, so every tracker shares one listener and one freshest fix.
     */
    private static LocationManager listeningOn;

    private static final LocationListener sharedListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The fix with the later time is kept, so a late network fix cannot replace a newer
            // GPS one.
            latestLocation = newer(latestLocation, location);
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

    private final LocationManager locationManager;
    private boolean canGetLocation = false;
    private Location location;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean permitted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Without a manager or permission, canGetLocation stays false and every getter returns
        // 0.0.
        if (locationManager == null || !permitted) {
            return;
        }
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!isGPSEnabled && !isNetworkEnabled) {
            return;
        }
        canGetLocation = true;
        listen();
        if (isNetworkEnabled) {
            // Network first, then GPS. Since newer() favours its second argument on equal times, a
            // tie goes to GPS.
            location = newer(location, locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        }
        if (isGPSEnabled) {
            location = newer(location, locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
    }

    /** Registers the shared listener with this LocationManager unless it already listens there. */
    private void listen() {
        synchronized (GPSTracker.class) {
            // Already listening on this manager, so registering again is skipped. Switching to
            // another manager drops the old shared fix so it is not mixed in.
            if (listeningOn == locationManager) {
                return;
            }
            latestLocation = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Asking LocationManager for a provider the device lacks throws, so absent
                // providers are skipped.
                if (locationManager.getAllProviders().contains(provider)) {
                    // Callbacks run on the main looper, so a tracker can be built on a thread
                    // without a Looper, such as a timer thread.
                    locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, sharedListener, Looper.getMainLooper());
                }
            }
            listeningOn = locationManager;
        }
    }

    /** The newer of two fixes, either of which may be null. */
    private static Location newer(Location a, Location b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // On equal times b wins.
        return b.getTime() >= a.getTime() ? b : a;
    }

    private Location current() {
        // The shared fix counts only while the listener is on this tracker's manager. Otherwise
        // only the last-known fix read at construction is used.
        if (listeningOn == locationManager) {
            return newer(location, latestLocation);
        }
        return location;
    }

    /** True when location permission is granted and the GPS or the network provider is on. */
    public boolean canGetLocation() {
        return canGetLocation;
    }

    /** Latitude of the freshest fix, 0.0 while there is none. */
    public double getLatitude() {
        Location fix = current();
        // A real fix at 0.0 cannot be told apart from no fix. canGetLocation only says whether one
        // could come.
        return fix != null ? fix.getLatitude() : 0.0;
    }

    /** Longitude of the freshest fix, 0.0 while there is none. */
    public double getLongitude() {
        Location fix = current();
        return fix != null ? fix.getLongitude() : 0.0;
    }

    /** Bearing of the freshest fix in degrees east of north, 0.0 when it has none. */
    public float getLocDir() {
        Location fix = current();
        return fix != null ? fix.getBearing() : 0.0f;
    }
}
