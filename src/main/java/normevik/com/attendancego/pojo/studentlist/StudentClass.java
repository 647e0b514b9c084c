package normevik.com.attendancego.pojo.studentlist;

/**
 * The class a student is in.
 */
public class StudentClass {

    private String className;

    public String getClassName() {
        return className;
    }
}
