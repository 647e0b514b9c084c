package normevik.com.attendancego.pojo.routepoipojo;

import java.util.List;

/**
 * A GeoJSON point: coordinates are [longitude, latitude].
 */
public class PoiLocation {

    /**
     * Read latitude from get(1); taking get(0) as latitude swaps the axes.
     */
    private List<Double> coordinates;

    public List<Double> getCoordinates() {
        return coordinates;
    }
}
