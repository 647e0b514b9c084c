package normevik.com.attendancego.pojo.tripstatuspojo;

import com.google.gson.annotations.SerializedName;

/**
 * One of today's trips as the trip datatable lists it, its schedule given as an object.
 */
public class TripStatusPojo {

    @SerializedName("_id")
    private String id;
    /**
     * A capitalised JSON key; this object carries only the schedule's _id, not its name.
     */
    @SerializedName("ScheduleSchool")
    private ScheduleSchool scheduleSchool;
    /**
     * Leg statuses as strings, such as START or END; drop may be null.
     */
    private String pickup;
    private String drop;

    public String getId() {
        return id;
    }

    public ScheduleSchool getScheduleSchool() {
        return scheduleSchool;
    }

    public String getPickup() {
        return pickup;
    }

    public String getDrop() {
        return drop;
    }
}
