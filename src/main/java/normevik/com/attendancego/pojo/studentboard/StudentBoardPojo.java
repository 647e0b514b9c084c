package normevik.com.attendancego.pojo.studentboard;

import normevik.com.attendancego.pojo.studentlist.StudentListPojo;

/**
 * One attendance record of the trip, with the student it is for.
 */
public class StudentBoardPojo {

    /**
     * The nested student object; null when the record carries none.
     */
    private StudentListPojo student;

    public StudentListPojo getStudent() {
        return student;
    }
}
