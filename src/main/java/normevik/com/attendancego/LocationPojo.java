package normevik.com.attendancego;

import io.realm.RealmObject;

/**
 * One ping TimeService could not send while offline, kept in Realm as its JSON text; id counts up
 * from 1.
 */
public class LocationPojo extends RealmObject {

    /**
     * Set by the caller. With no primary key declared, Realm does not enforce that ids are unique.
     */
    private int id;
    private String jsonStr;

    public void setId(int id) {
        this.id = id;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }
}
