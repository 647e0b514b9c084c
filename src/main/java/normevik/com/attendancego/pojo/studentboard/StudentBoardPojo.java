package normevik.com.attendancego.pojo.studentboard;

/**
 * One attendance record of the trip, with the student it is for.
 */
public class StudentBoardPojo {

    private Student student;

    public Student getStudent() {
        return student;
    }
}
