package normevik.com.attendancego.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user, as carried in the login token's payload and kept as the session JSON.
 */
public class UserMaster {

    /**
     * The JSON "_id" is read into id.
     */
    @SerializedName("_id")
    private String id;
    private String fn;
    private String ln;
    private String email;
    private String phn;
    /**
     * Matched by the field name "isSuperAdmin". A missing value reads as false.
     */
    private boolean isSuperAdmin;
    private String supAdmin;

    public String getId() {
        return id;
    }

    public String getFn() {
        return fn;
    }

    public String getLn() {
        return ln;
    }

    public String getEmail() {
        return email;
    }

    public String getPhn() {
        return phn;
    }

    /**
     * The getter keeps the "Is" in its name.
     */
    public boolean getIsSuperAdmin() {
        return isSuperAdmin;
    }

    public String getSupAdmin() {
        return supAdmin;
    }
}
