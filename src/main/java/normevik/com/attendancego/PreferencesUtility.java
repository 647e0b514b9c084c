/*
 * Gathers the fixed string keys under which the app saves and reads user details, login status,
 * scheduler id, token and coordinates.
 */
package normevik.com.attendancego;

public class PreferencesUtility {

    public static final String SCHEDULER_ID = "scheduler_id";

    public static final String USER_MASTER = "user_details";
    public static final String LOGGED_IN_PREF = "logged_in_status";

    public static final String LAT_LNG = "lat_lng";

    public static final String TOKEN = "scheduler_id";
}
