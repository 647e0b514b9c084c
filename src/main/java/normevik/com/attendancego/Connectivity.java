package normevik.com.attendancego;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network checks from ConnectivityManager's active network.
 */
public class Connectivity {

    /**
     * What the last isConnectedFast call found: the connection type, e.g. "WIFI" or "LTE", or
     * "none" without a connection.
     */
    public static String speed;

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing ConnectivityManager and no active network give null, which the callers
        // treat as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True on a connected Wi-Fi or Ethernet network, or on a mobile network faster than 2G.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            speed = "none";
            return false;
        }
        // On a non-mobile network, speed is the type name. Only Wi-Fi and Ethernet count as fast,
        // and every other type counts as slow.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            speed = info.getTypeName();
            return info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET;
        }
        // For example "LTE" or "EDGE".
        speed = info.getSubtypeName();
        // These subtypes are 2G-class or unknown. Every other mobile subtype counts as fast,
        // including ones newer than this list.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return true;
        }
    }
}
