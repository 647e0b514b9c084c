package normevik.com.attendancego.trip.trippojo;

import com.google.gson.annotations.SerializedName;

/**
 * One of today's trips as the trip find URL lists it with its schedule filled in: the legs'
 * statuses, times and attendance counts.
 */
public class TripStatusPojo1 {

    @SerializedName("ScheduleSchool")
    private ScheduleSchool scheduleSchool;
    private String pickup;
    private String drop;
    /**
     * The server's time strings, such as 2024-01-15T07:30:00.000Z; parse them before comparing.
     */
    private String startTime;
    private String endTime;
    /**
     * Boxed: a count missing from the JSON stays null, so check before unboxing.
     */
    private Integer onboard;
    private Integer debord;
    private Integer absentStudent;

    public ScheduleSchool getScheduleSchool() {
        return scheduleSchool;
    }

    public String getPickup() {
        return pickup;
    }

    public String getDrop() {
        return drop;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public Integer getOnboard() {
        return onboard;
    }

    public Integer getDebord() {
        return debord;
    }

    public Integer getAbsentStudent() {
        return absentStudent;
    }
}
