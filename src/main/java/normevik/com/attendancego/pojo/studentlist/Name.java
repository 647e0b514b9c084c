package normevik.com.attendancego.pojo.studentlist;

/**
 * A student's first, middle and last name.
 */
public class Name {

    private String fname;
    /**
     * Any name part missing from the JSON stays null, so check before joining.
     */
    private String mname;
    private String lname;

    public String getFname() {
        return fname;
    }

    public String getMname() {
        return mname;
    }

    public String getLname() {
        return lname;
    }
}
