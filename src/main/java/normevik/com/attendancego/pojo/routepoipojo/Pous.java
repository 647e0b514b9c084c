package normevik.com.attendancego.pojo.routepoipojo;

/**
 * One entry of a route's list, holding its point of interest.
 */
public class Pous {

    /**
     * Gson leaves this null when the entry has no poi object.
     */
    private Poi poi;

    public Poi getPoi() {
        return poi;
    }
}
