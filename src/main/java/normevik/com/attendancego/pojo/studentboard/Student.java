package normevik.com.attendancego.pojo.studentboard;

import normevik.com.attendancego.pojo.studentlist.Name;

/**
 * The student of an attendance record: card, photo, name and address.
 */
public class Student {

    private String rfid;
    private String img;
    private Name name;
    private String address;
    private String city;
    private String state;
    private String postalCode;

    public String getRfid() {
        return rfid;
    }

    public String getImg() {
        return img;
    }

    public Name getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPostalCode() {
        return postalCode;
    }
}
