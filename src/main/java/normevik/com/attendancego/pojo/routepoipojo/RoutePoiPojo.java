package normevik.com.attendancego.pojo.routepoipojo;

import java.util.List;

/**
 * A route's points of interest, as the route server lists them.
 */
public class RoutePoiPojo {

    /**
     * The JSON key is poi, though each element is a Pous wrapping one Poi.
     */
    private List<Pous> poi;

    public List<Pous> getPoi() {
        return poi;
    }
}
