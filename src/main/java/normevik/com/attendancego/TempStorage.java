/*
 * A Realm record of one location ping: coordinates, date, speed, accuracy and provider, all held
 * as strings. Realm persists the private fields, and the accessors below read and write them.
 */
package normevik.com.attendancego;

import io.realm.RealmObject;

/**
 * One ping TimeService sent while online, kept in Realm and listed by TempStorageFragment; id
 * counts up from 1.
 */
public class TempStorage extends RealmObject {

    /**
     * Write-only in this class: the caller assigns it and nothing here reads it.
     */
    private int id;
    /**
     * Stored as text, so callers format the number before saving it.
     */
    private String latitude;
    private String longitude;
    private String date;
    private String speed;
    private String accuracy;
    private String provider;

    public void setId(int id) {
        this.id = id;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSpeed() {
        return speed;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public String getProvider() {
        return provider;
    }
}
