package normevik.com.attendancego.pojo;

import normevik.com.attendancego.pojo.tripstatuspojo.TrackRoute;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One of the user's schedules, as listed by the schedule URL; pickup and drop are ISO times such
 * as "2020-01-01T03:30:00.000Z", schoolVehicles the id of the schedule's vehicle, trackRoute its route.
 */
public class ScheduleMasterNew implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized schedules readable when fields change compatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The JSON "_id" is read into id.
     */
    @SerializedName("_id")
    private String id;
    private String scheduleName;
    /**
     * These are UTC times (the "Z" suffix). Converting them to local time is left to the reader.
     */
    private String pickup;
    private String drop;
    /**
     * A primitive, so a missing value reads as 0.
     */
    private int totalStudents;
    private String schoolVehicles;
    private TrackRoute trackRoute;

    public String getId() {
        return id;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public String getPickup() {
        return pickup;
    }

    public String getDrop() {
        return drop;
    }

    public int getTotalStudents() {
        return totalStudents;
    }

    public String getSchoolVehicles() {
        return schoolVehicles;
    }

    public TrackRoute getTrackRoute() {
        return trackRoute;
    }
}
