package normevik.com.attendancego.pojo.routepoipojo;

/**
 * A stop put in order for the route: the trip's start point (index 0) or a point of interest.
 * Gson sends it to the server with these field names.
 */
public class RouteMarkerModel {

    /**
     * Primitive doubles: an unset coordinate is sent as 0.0, never left out.
     */
    private double routeMarkerLatitude;
    private double routeMarkerLongitude;
    private String studentName;
    /**
     * Position of the stop in the route; 0 marks the trip's start point.
     */
    private int routeIndex;
    /**
     * The underscored names are the JSON keys Gson writes; renaming either changes the request
     * body.
     */
    private String student_id;
    private String parent_id;

    public double getRouteMarkerLatitude() {
        return routeMarkerLatitude;
    }

    public void setRouteMarkerLatitude(double routeMarkerLatitude) {
        this.routeMarkerLatitude = routeMarkerLatitude;
    }

    public double getRouteMarkerLongitude() {
        return routeMarkerLongitude;
    }

    public void setRouteMarkerLongitude(double routeMarkerLongitude) {
        this.routeMarkerLongitude = routeMarkerLongitude;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public void setRouteIndex(int routeIndex) {
        this.routeIndex = routeIndex;
    }

    public void setStudent_id(String student_id) {
        this.student_id = student_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }
}
