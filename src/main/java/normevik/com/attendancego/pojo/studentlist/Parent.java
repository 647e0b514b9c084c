/*
 * Gson fills this holder from a parent object, mapping the JSON keys first_name and last_name onto
 * the camel-case fields, while phone keeps its own key.
 */
package normevik.com.attendancego.pojo.studentlist;

import com.google.gson.annotations.SerializedName;

/**
 * A student's parent: name and phone number.
 */
public class Parent {

    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String phone;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }
}
