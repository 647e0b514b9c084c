/*
 * Wraps the app's default SharedPreferences in static getters and setters for a login flag, a
 * user-details string, a token and a "lat_lng" string. Each setter opens a new editor, writes one
 * key and calls apply, which saves in the background, while clearEditor and clearLatLng call
 * commit and wait for the write. Getters return false or an empty string for a key that was never
 * written, and ScheduleListWithStatus parses the user-details string with Gson.
 */
package normevik.com.attendancego;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class SaveSharedPreference
{
    // Shared Preferences
     static SharedPreferences getPreferences(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setLoggedIn(Context context, boolean loggedIn)
    {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("logged_in_status", loggedIn);
        editor.apply();
    }
    public static void setUserDataSession(Context context, String data)
    {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("user_details", data);
        editor.apply();
    }
    /**
     * Clears every key in the default preferences file, including keys this class does not write,
     * and commits before returning so later reads see nothing.
     */
    public static void clearEditor(Context context)
    {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.clear();
        editor.commit();
    }
    public static boolean getLoggedStatus(Context context)
    {
        return getPreferences(context).getBoolean("logged_in_status", false);
    }
    public static String getUserDataSession(Context context)
    {
        return getPreferences(context).getString("user_details", "");
    }

    /**
     * Stored under "scheduler_id"; ScheduleListWithStatus sends this value as its Authorization
     * header.
     */
    public static void setToken(Context context, String token_id)
    {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("scheduler_id", token_id);
        editor.apply();
    }
    public static String getToken(Context context)
    {
        return getPreferences(context).getString("scheduler_id", "");
    }

    /**
     * Leaves an empty map, "{}", in the default preferences where setLatLng writes, so getLatLng
     * holds no start point after this call and its readers parse it as an empty map.
     */
    public static void clearLatLng(Context context)
    {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("lat_lng", "{}");
        editor.commit();
    }
    public static void setLatLng(Context context, HashMap<String,String> latLngMap)
    {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // HashMap.toString gives "{key=value, key2=value2}" in hash order, not JSON; a map with
        // one entry a→b is stored as "{a=b}".
        editor.putString("lat_lng", latLngMap.toString());
        editor.apply();
    }
    public static String getLatLng(Context context)
    {
        return getPreferences(context).getString("lat_lng", "");
    }
}
