/*
 * Runs as a foreground service that every five seconds reads the device position and builds a JSON
 * ping with coordinates, UTC time, battery level and device details, then sends it to a tracking
 * server over a Socket.IO connection. Device details are gathered once in onCreate, which also
 * connects the socket and starts a Timer. The timer thread only posts each tick to a Handler, so
 * the per-tick location, Realm, socket and toast work runs on the main thread where the Realm
 * instance was opened. While offline, each ping is stored in Realm as a JSON string; the next
 * online tick replays the stored pings in id order and deletes them. onDestroy stops the timer
 * first and closes Realm last.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.config.Config;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeService extends Service {
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    private Realm myRealm;
    private static ArrayList<LocationPojo> locationArrayList = new ArrayList<>();
    private static ArrayList<TempStorage> locationTempList = new ArrayList<>();
    public static final long NOTIFY_INTERVAL = 5 * 1000; // 5 seconds
    private static final String TAG = "GPSTRACK";
    public GPSTracker gpsTracker;
    protected LocationManager locationManager;
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    /**
     * Coordinates read from the static GpsLocationProvider values on each tick. When both are 0.0,
     * the tick falls back to GPSTracker's position.
     */
    double lati;
    double longi;
    /**
     * Two slots hold the last two fixes and are filled alternately; 0.0 marks a slot that has not
     * been filled yet.
     */
    double loc_lat1 = 0;
    double loc_long1 = 0;
    double loc_lat2 = 0;
    double loc_long2 = 0;

    /**
     * Selects the slot for the next fix: 1 writes the first pair, 2 writes the second, and each
     * write flips the value.
     */
    int swap_var = 1;
    String locationfrom;
    /**
     * Created during construction, which happens on the main thread, so everything posted to it
     * runs on the main looper.
     */
    private Handler mHandler = new Handler();
    private Timer mTimer = null;
    int batLevel;
    String IMEI_NUM;
    String model;
    String deviceUUID;
    String platform;
    String platformVersion;
    String deviceManufacturer;
    String isVirtual;
    private Socket mSocket;
    private Thread backgroundThread;
    {
        // Instance initializer that runs before any lifecycle callback. It builds the socket for
        // the /mTracker namespace on the tracking server with reconnection enabled, trying
        // websocket first and polling as the fallback transport. The socket is only created here;
        // onCreate connects it.
        try {
            IO.Options options = new IO.Options();
            options.reconnection = true;
            options.transports = new String[] {"websocket", "polling"};
            mSocket = IO.socket(Config.FLEET_TRACKING_SERVER + "/mTracker",options);
        } catch (URISyntaxException e) {
            Log.e("exception", e.toString());
        }
    }
    /**
     * Promotes the service to the foreground for any non-null intent, whatever its action. The
     * base class returns START_STICKY, and a sticky restart delivers a null intent, so that
     * restart skips the foreground step.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            startForegroundService();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On Android 8.0 and later a channel must exist before a notification is posted to it, so the
     * channel is created first. The same id 1 is used for notify and startForeground, so both
     * refer to one notification. Earlier versions have no channels and use the compat builder.
     */
    private void startForegroundService() {
        Log.d("ForeGroundService", "Start foreground service.");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists does not add a second channel, so
            // repeated start commands reuse this one.
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_01", "location",      NotificationManager.IMPORTANCE_HIGH);

            Notification notification = new Notification.Builder(getApplicationContext(), "my_channel_01")
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Location Service Running")
                    .setSmallIcon(R.drawable.app_logo)
                    .setChannelId("my_channel_01")
                    .build();

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            manager.notify(1, notification);
            startForeground(1, notification);
        }else{
            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Location Service Running")
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .build();
            startForeground(1, notification);
        }

    }

    /**
     * deviceUUID is set before getImeiNumber runs, because that method returns it when phone-state
     * permission is missing. A new service instance starts with mTimer null, so a fresh Timer is
     * created.
     */
    @Override
    public void onCreate() {
        myRealm = Realm.getInstance(getApplicationContext());
        model = Build.MODEL;
        deviceUUID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Each pass overwrites platform, so after the loop it holds the name of the last field in
        // the array that getFields returns for VERSION_CODES.
        Field[] declaredFields = android.os.Build.VERSION_CODES.class.getFields();
        int length = declaredFields.length;
        for (int index=0; index < length; index++) {
            platform = declaredFields[index].getName();
        }
        platformVersion = Build.VERSION.RELEASE;
        // Stored as the text "true" or "false" and sent that way in each ping.
        isVirtual = String.valueOf(isVirtual(Build.MODEL));
        deviceManufacturer = Build.MANUFACTURER;
        IMEI_NUM = getImeiNumber();
        mSocket.connect();
        if (mTimer != null) {
            mTimer.cancel();
        } else {
            mTimer = new Timer();
        }
        // A delay of 0 runs the first tick immediately, then every 5000 ms. With fixed-rate
        // scheduling, a delayed tick is followed by quicker ones to keep the average rate.
        mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, NOTIFY_INTERVAL);
    }
    /**
     * Runs on the Timer's own thread and only posts a Runnable to the main-thread handler. The
     * Realm instance opened in onCreate may only be used on the thread that opened it, and toasts
     * need a looper.
     */
    class TimeDisplayTimerTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // New provider and tracker objects are built on every tick. The coordinates
                    // come from static fields of MyGPSCoordinates, not from the local instance.
                    GpsLocationProvider location = new GpsLocationProvider(getApplicationContext());
                    lati = GpsLocationProvider.MyGPSCoordinates.latitude;
                    longi = GpsLocationProvider.MyGPSCoordinates.longitude;
                    gpsTracker = new GPSTracker(TimeService.this);
                    locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
                    // getting GPS status
                    isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                    // getting network status
                    isNetworkEnabled = locationManager
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    // Both the GPS and network providers must be enabled. If either is off, a
                    // toast is shown on every tick, every five seconds.
                    if (isGPSEnabled && isNetworkEnabled) {
                        if (gpsTracker.canGetLocation()) {
                            double latt = gpsTracker.getLatitude();
                            double longi_g = gpsTracker.getLongitude();
                            // Chooses the source. When the static coordinates are both 0.0, the
                            // tracker's position is sent with mode "lbs"; otherwise the static
                            // coordinates replace it and the mode is "gps". For example, static
                            // 0.0/0.0 with tracker 12.97/77.59 sends 12.97/77.59 as "lbs".
                            if (lati == 0.0 && longi == 0.0) {
                                locationfrom = "lbs";
                            } else {
                                latt = lati;
                                longi_g = longi;
                                locationfrom = "gps";
                            }
                            // The tracker's direction is the value sent as heading in the ping.
                            double bearing = gpsTracker.getLocDir();
                            // alternate between the two stored positions
                            if(swap_var == 1)
                            {
                                loc_lat1 = latt;
                                loc_long1 = longi_g;
                                swap_var = 2;
                            }else{
                                loc_lat2 = latt;
                                loc_long2 = longi_g;
                                swap_var = 1;
                            }
                            // True only once both slots hold non-zero coordinates, that is, from
                            // the second stored fix onward.
                            if(loc_lat2 != 0.0 && loc_long2 != 0.0&&loc_lat1 != 0.0 && loc_long1 != 0.0){
                                double a = Math.sin(loc_long2 - loc_long1) * Math.cos(loc_lat2);
                                double b = Math.cos(loc_lat1) * Math.sin(loc_lat2) -
                                        Math.sin(loc_lat1) * Math.cos(loc_lat2) * Math.cos(loc_long2 - loc_long1);
                                double a1 = Math.atan2(a, b);
                                double heading = Math.toDegrees(a1);
                            }
                            // For Battery Change
                            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                            // Passing a null receiver registers nothing and just returns the last
                            // sticky battery broadcast. EXTRA_LEVEL is the raw level, not divided
                            // by EXTRA_SCALE, and -1 when absent.
                            Intent batteryStatus = getApplicationContext().registerReceiver(null, iFilter);
                            batLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);

                            // Current UTC time in ISO 8601
                            TimeZone tz = TimeZone.getTimeZone("UTC");
                            // With the formatter set to UTC the literal Z is accurate, and the
                            // result has millisecond precision.
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
                            df.setTimeZone(tz);
                            String nowAsISO = df.format(new Date());

                            // Creating JSON Object

                            JSONObject pingObject = new JSONObject();
                            try {
                                pingObject.put("curLat", latt);
                                pingObject.put("curLong", longi_g);
                                pingObject.put("curDateTime",nowAsISO);
                                pingObject.put("imei", IMEI_NUM);
                                pingObject.put("batteryStatus",batLevel);
                                pingObject.put("deviceModel", model);
                                pingObject.put("deviceUUID", deviceUUID);
                                pingObject.put("platform", platform);
                                pingObject.put("platformVersion", Build.VERSION.RELEASE);
                                pingObject.put("deviceManufacturer", deviceManufacturer);
                                // JSONObject.put with a null value removes the key, so
                                // deviceSerialNo and speed never appear in the sent JSON.
                                pingObject.put("deviceSerialNo", null);
                                pingObject.put("isVertual", isVirtual);
                                pingObject.put("mode", locationfrom);
                                pingObject.put("speed", null);
                                pingObject.put("heading", bearing);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Internet Connection Check
                            ConnectivityManager connectivityManager = (ConnectivityManager)
                                    getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                            boolean isConnected = activeNetwork != null &&
                                    activeNetwork.isConnectedOrConnecting();

                            // When online and offline rows exist, those rows are sent in id order
                            // and then deleted, and this tick emits nothing else. The live ping is
                            // sent only when the offline store is empty.
                            if(isConnected){
                                // Ids grow by one per stored row, so ascending id order is the
                                // order in which the pings were stored.
                                RealmResults<LocationPojo> locationData = myRealm.where(LocationPojo.class).findAllSorted("id", Sort.ASCENDING);
                                if(locationData.size() > 0){
                                    locationData.load();
                                    for (int i = 0; i < locationData.size(); i++) {
                                        try {
                                            // Each stored string is parsed back into a JSONObject
                                            // and emitted with the IMEI as the first argument. A
                                            // string that fails to parse is skipped but is still
                                            // deleted below.
                                            mSocket.emit("Ping", IMEI_NUM, new JSONObject(locationData.get(i).getJsonStr()));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    myRealm.beginTransaction();
                                    // Deletes every row this query returned, which Realm only
                                    // allows inside a write transaction. The ping built on this
                                    // tick is neither emitted nor stored.
                                    locationData.clear();
                                    myRealm.commitTransaction();
                                    myRealm.refresh();
                                }else{
                                    // Live pings with a 0.0 latitude or longitude are not emitted.
                                    if(isConnected && latt != 0.0 && longi_g != 0.0){
                                        mSocket.emit("Ping",IMEI_NUM,pingObject);
                                        myRealm.beginTransaction();
                                        TempStorage tempStorage = myRealm.createObject(TempStorage.class);
                                        // The next id is one more than the current maximum, or 1
                                        // when the table has no ids; a maximum of 41 gives 42.
                                        Number Id = myRealm.where(TempStorage.class).max("id");
                                        int nextID;
                                        if (Id == null) {
                                            nextID = 1;
                                        } else {
                                            nextID = Id.intValue() + 1;
                                        }
                                        tempStorage.setId(nextID);
                                        tempStorage.setLatitude(String.valueOf(latt));
                                        tempStorage.setLongitude(String.valueOf(longi_g));
                                        tempStorage.setDate(nowAsISO);
                                        locationTempList.add(tempStorage);
                                        myRealm.commitTransaction();
                                    }
                                }

                            }else{
                                // When offline, the whole ping is stored as its JSON text,
                                // including pings whose coordinates are 0.0, so the replay sends
                                // it unchanged once the network returns.
                                myRealm.beginTransaction();
                                LocationPojo locationPojo = myRealm.createObject(LocationPojo.class);
                                Number Id = myRealm.where(LocationPojo.class).max("id");
                                int nextID;
                                String jsonString = pingObject.toString();
                                if (Id == null) {
                                    nextID = 1;
                                } else {
                                    nextID = Id.intValue() + 1;
                                }
                                locationPojo.setId(nextID);
                                locationPojo.setJsonStr(jsonString);
                                locationArrayList.add(locationPojo);
                                myRealm.commitTransaction();
                            }


                        } else {
                            // can't get location
                            // GPS or Network is not enabled
                            // Ask user to enable GPS/network in settings
                            Toast.makeText(getApplicationContext(), "Please turn on GPS", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Please turn on GPS.", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }

    }

    /**
     * Cancelling the timer stops new posts and removing all handler callbacks drops queued ticks.
     * Only then are the socket disconnected and Realm closed, so no queued tick can use a closed
     * Realm.
     */
    @Override
    public void onDestroy() {
        mTimer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        mSocket.disconnect();
        myRealm.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service is only ever started.
        return null;
    }
    /**
     * Without READ_PHONE_STATE this returns the device's ANDROID_ID, which is then sent as the
     * "imei" value.
     */
    public String getImeiNumber() {
        String IMEINumber;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return deviceUUID;
        }
        IMEINumber = tm.getDeviceId();
        return IMEINumber;
    }

    /**
     * The checks on the model string are case-sensitive: "sdk_gphone_x86" matches by prefix and
     * "Android SDK built for x86" by substring.
     */
    public static boolean isVirtual(String model) {
        return model.startsWith("sdk")
                || "google_sdk".equals(model)
                || model.contains("Emulator")
                || model.contains("Android SDK");
    }
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            JSONObject data = (JSONObject) args[0];
            Toast.makeText(getApplicationContext(),data.toString(),Toast.LENGTH_SHORT).show();
        }
    };
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            String connected = Boolean.toString(mSocket.connected());
            Toast.makeText(getApplicationContext(),connected,Toast.LENGTH_LONG).show();
        }
    };
}
