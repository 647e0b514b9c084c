/*
 * Holds a route's id, read by Gson from the _id key; Serializable for Java serialization.
 */
package normevik.com.attendancego.pojo.tripstatuspojo;

import com.google.gson.annotations.SerializedName;

/**
 * The route a schedule follows.
 */
public class TrackRoute implements java.io.Serializable {

    @SerializedName("_id")
    private String id;

    public String getId() {
        return id;
    }
}
