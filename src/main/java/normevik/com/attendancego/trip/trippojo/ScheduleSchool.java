package normevik.com.attendancego.trip.trippojo;

/**
 * The schedule a listed trip belongs to.
 */
public class ScheduleSchool {

    /**
     * Only the name is read; Gson ignores the schedule's other JSON fields.
     */
    private String scheduleName;

    public String getScheduleName() {
        return scheduleName;
    }
}
