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
     * What the last isConnectedFast call found: the connection type with its typical speed, e.g.
     * "WIFI" or "LTE ~10+ Mbps", or "none" without a connection.
     */
    public static String speed;

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True on a connected Wi-Fi or Ethernet network, or on a mobile network of 3G speed or more.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            speed = "none";
            return false;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                speed = "WIFI";
                return true;
            case ConnectivityManager.TYPE_ETHERNET:
                speed = "ETHERNET";
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                return isMobileFast(info.getSubtype());
            default:
                speed = info.getTypeName();
                return false;
        }
    }

    private static boolean isMobileFast(int subType) {
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                speed = "1xRTT ~50-100 kbps";
                return false;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                speed = "CDMA ~14-64 kbps";
                return false;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                speed = "EDGE ~50-100 kbps";
                return false;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                speed = "GPRS ~100 kbps";
                return false;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                speed = "iDEN ~25 kbps";
                return false;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                speed = "EVDO_0 ~400-1000 kbps";
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                speed = "EVDO_A ~600-1400 kbps";
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                speed = "EVDO_B ~5 Mbps";
                return true;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                speed = "eHRPD ~1-2 Mbps";
                return true;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                speed = "UMTS ~400-7000 kbps";
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                speed = "HSPA ~700-1700 kbps";
                return true;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                speed = "HSDPA ~2-14 Mbps";
                return true;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                speed = "HSUPA ~1-23 Mbps";
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                speed = "HSPA+ ~10-20 Mbps";
                return true;
            case TelephonyManager.NETWORK_TYPE_LTE:
                speed = "LTE ~10+ Mbps";
                return true;
            case TelephonyManager.NETWORK_TYPE_NR:
                speed = "5G ~100+ Mbps";
                return true;
            default:
                speed = "MOBILE unknown";
                return false;
        }
    }
}
