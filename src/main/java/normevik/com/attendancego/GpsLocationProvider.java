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
 * Asks LocationManager's GPS provider for a fix and keeps the latest one in MyGPSCoordinates,
 * which stays 0.0, 0.0 until a GPS fix has arrived. Only one request is outstanding at a time, so
 * making a provider on every timer tick does not pile requests up while the GPS has no fix.
 */
public class GpsLocationProvider {

    // The LocationManager whose GPS request has not been answered yet, if any.
    private static LocationManager pendingOn;

    public GpsLocationProvider(Context context) {
        final LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // GPS needs fine permission. Without it, or with GPS absent or off, nothing is requested
        // and MyGPSCoordinates keep their last values.
        if (locationManager == null
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || !locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }
        synchronized (GpsLocationProvider.class) {
            // The check and the claim happen under the class lock, so two ticks racing cannot both
            // send a request.
            if (pendingOn == locationManager) {
                return;
            }
            pendingOn = locationManager;
        }
        // pendingOn is cleared only when a fix arrives. Until then every new provider on the same
        // manager returns early.
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Written on the main looper thread.
                MyGPSCoordinates.latitude = location.getLatitude();
                MyGPSCoordinates.longitude = location.getLongitude();
                synchronized (GpsLocationProvider.class) {
                    // The claim is cleared only if it is still this manager's, so a claim made on
                    // another manager meanwhile is kept.
                    if (pendingOn == locationManager) {
                        pendingOn = null;
                    }
                }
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
        }, Looper.getMainLooper());
    }

    /**
     * The last GPS fix.
     */
    public static class MyGPSCoordinates {
        /**
         * 0.0 until the first GPS fix arrives.
         */
        public static double latitude;
        public static double longitude;
    }
}
