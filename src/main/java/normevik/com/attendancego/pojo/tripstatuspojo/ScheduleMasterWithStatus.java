package normevik.com.attendancego.pojo.tripstatuspojo;

import com.google.gson.annotations.SerializedName;

/**
 * A schedule as listed by the schedule URL, with the status of today's trip (pickUpStatus,
 * dropStatus, tripId) set by the app from the trip list.
 */
public class ScheduleMasterWithStatus {

    @SerializedName("_id")
    private String id;
    private String scheduleName;
    private String pickup;
    private String drop;
    private String type;
    private int totalStudents;
    private String schoolVehicles;
    private TrackRoute trackRoute;

    private String pickUpStatus;
    private String dropStatus;
    private String tripId;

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

    public String getType() {
        return type;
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

    public String getPickUpStatus() {
        return pickUpStatus;
    }

    public void setPickUpStatus(String pickUpStatus) {
        this.pickUpStatus = pickUpStatus;
    }

    public String getDropStatus() {
        return dropStatus;
    }

    public void setDropStatus(String dropStatus) {
        this.dropStatus = dropStatus;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }
}
