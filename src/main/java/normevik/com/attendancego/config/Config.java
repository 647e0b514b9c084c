/*
 * Holds the base addresses of the app's servers and the endpoint URLs built on the attendance
 * server. Every value is a static final computed once when the class first loads, so a property
 * set after that has no effect.
 */
package normevik.com.attendancego.config;

/**
 * Server addresses. Each server's base is read from a Java system property, the app's own host
 * being the default, so that a run can point the app at another server.
 */
public class Config {

    /**
     * Every endpoint below derives from this base, so overriding it moves them all. For example,
     * LOGIN_URL is this base followed by /user/login.
     */
    public static final String ATTENDANCE_SERVER = System.getProperty("attendance.server", "https://www.attendance-server.example");
    public static final String ROUTE_SERVER = System.getProperty("route.server", "http://www.routes.example");
    public static final String VEHICLE_SERVER = System.getProperty("vehicle.server", "https://www.tracker-service.example");
    public static final String TRACKING_SERVER = System.getProperty("tracking.server", "https://www.tracking-server.example");
    public static final String FLEET_TRACKING_SERVER = System.getProperty("fleet.tracking.server", "https://www.fleet-tracking.example");
    public static final String PORTAL_SERVER = System.getProperty("portal.server", "https://www.school-portal.example");

    public static final String LOGIN_URL = ATTENDANCE_SERVER + "/user/login";
    /**
     * Unlike the others, it ends in a slash, ready for a further path segment.
     */
    public static final String SCHEDULE_URL = ATTENDANCE_SERVER + "/scheduleSchool/user/";
    public static final String ADD_TRIP_URL = ATTENDANCE_SERVER + "/schoolTrip/add";
    public static final String EDIT_TRIP_URL = ATTENDANCE_SERVER + "/schoolTrip/edit";
    public static final String CHECK_STATUS_URL = ATTENDANCE_SERVER + "/schoolTrip/find";
    public static final String SCHOOL_TRIP_URL = ATTENDANCE_SERVER + "/schoolTrip/datatable";
    public static final String UPDATE_POI_URL = ATTENDANCE_SERVER + "/schoolTrip/updatePoi";
    public static final String ATTENDANCE_URL = ATTENDANCE_SERVER + "/attendance/add";
    public static final String ATTENDANCE_FIND_URL = ATTENDANCE_SERVER + "/attendance/find";
    public static final String STUDENT_LIST_URL = ATTENDANCE_SERVER + "/student/list";
}
