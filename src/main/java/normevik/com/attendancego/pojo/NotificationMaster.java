package normevik.com.attendancego.pojo;

/**
 * One vehicle notification: its type, the vehicle's name and address, and when it happened (an
 * ISO time).
 */
public class NotificationMaster {

    private String type;
    private String vehicleName;
    private String address;
    /**
     * Kept as text, and not parsed here.
     */
    private String timestamp;

    public String getType() {
        return type;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public String getAddress() {
        return address;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
