/*
 * Gson fills this holder from a student object of the schedule's list. Each field is reachable
 * only through its getter, and the name, class and parent arrive as nested holders (Name,
 * StudentClass, Parent) that Gson builds the same way.
 */
package normevik.com.attendancego.pojo.studentlist;

import com.google.gson.annotations.SerializedName;

/**
 * A student of the schedule not yet recorded on the trip: card, photo, name, address, class and
 * parent.
 */
public class StudentListPojo {

    private String rfid;
    private String img;
    private Name name;
    private String address;
    private String city;
    private String state;
    private String country;
    private String postalCode;
    /**
     * The JSON key is "class", a Java keyword, so the field carries a trailing underscore and
     * SerializedName maps it back.
     */
    @SerializedName("class")
    private StudentClass class_;
    private Parent parent;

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

    public String getCountry() {
        return country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public StudentClass getClass_() {
        return class_;
    }

    public Parent getParent() {
        return parent;
    }
}
