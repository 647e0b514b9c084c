package normevik.com.attendancego.pojo.routepoipojo;

/**
 * A stop on a route: its name, the employee (student) and parent it serves, its place in the
 * route and its location.
 */
public class Poi {

    private String poiname;
    private String empId;
    private String parentId;
    /**
     * The stop's position in route order.
     */
    private int routeIndex;
    /**
     * The stop's location, as a PoiLocation.
     */
    private PoiLocation location;

    public String getPoiname() {
        return poiname;
    }

    public String getEmpId() {
        return empId;
    }

    public String getParentId() {
        return parentId;
    }

    public int getRouteIndex() {
        return routeIndex;
    }

    public PoiLocation getLocation() {
        return location;
    }
}
