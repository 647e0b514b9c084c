package normevik.com.attendancego.pojo.tripstatuspojo;

import normevik.com.attendancego.pojo.ScheduleMasterNew;

/**
 * A schedule as listed by the schedule URL, with its type and the status of today's trip
 * (pickUpStatus, dropStatus, tripId) set by the app from the trip list.
 */
public class ScheduleMasterWithStatus extends ScheduleMasterNew {

    /**
     * Read from the schedule JSON (the tests send UP); the three fields below are set by the app.
     */
    private String type;
    /**
     * Null until set from a matching trip, so a schedule with no trip today keeps them null.
     */
    private String pickUpStatus;
    private String dropStatus;
    private String tripId;

    public String getType() {
        return type;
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
