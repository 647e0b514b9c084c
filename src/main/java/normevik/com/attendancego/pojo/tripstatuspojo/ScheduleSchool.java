package normevik.com.attendancego.pojo.tripstatuspojo;

import com.google.gson.annotations.SerializedName;

/**
 * The schedule a trip belongs to.
 */
public class ScheduleSchool {

    /**
     * Maps the server's _id key: the id of the schedule the trip is for.
     */
    @SerializedName("_id")
    private String id;

    public String getId() {
        return id;
    }
}
