/*
 * Runs as a foreground service that streams the device's position to the tracking server over a
 * socket.io connection on the /mTracker namespace. onCreate connects the socket, prepares speech
 * output, opens the Realm, gathers device details and registers fused location updates;
 * onStartCommand registers again and posts the notification. Each fix goes through
 * onLocationChanged, which builds a JSON status of position, battery, device and network fields,
 * emits it as "Ping" keyed by the IMEI value, and then warns by toast or speech about connection
 * problems. onDestroy unregisters every stored callback, disconnects the socket and closes the
 * Realm.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.config.Config;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.github.nkzawa.engineio.client.transports.Polling;
import com.github.nkzawa.engineio.client.transports.WebSocket;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsLocationService extends Service implements LocationListener {

    private Realm myRealm;
    Timer timer = new Timer();
    float accuracy;
    TextToSpeech textToSpeech;
    /**
     * Holds the last fix in static fields, so the values outlive this instance and can be read
     * from elsewhere in the package without a reference to the service.
     */
    static double send_lat;
    static double send_lng;
    double loc_lat1;
    double loc_lat2;
    double loc_long1;
    double loc_long2;
    /**
     * Alternates fixes between the 1 and 2 fields: the first fix fills loc_lat1/loc_long1 and sets
     * 2, the next fills loc_lat2/loc_long2 and sets 1, so together they hold the two latest fixes.
     */
    int swap_var = 1;
    String IMEI_NUM,isVirtual,deviceManufacturer,model,deviceUUID,platform,platformVersion;
    /**
     * Both intervals are 5000 ms, so fused updates are requested every 5 s and are not accepted
     * faster than that.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS;
    private LocationRequest myLocationRequest;
    private Socket mSocket;
    private static ArrayList<TempStorage> locationTempList = new ArrayList<>();
    /**
     * Each startMyLocationUpdates call appends a new callback here. onCreate and every non-null
     * onStartCommand each register one, so onDestroy needs the whole list to unregister them all.
     */
    private ArrayList<LocationCallback> myLocationCallbacks = new ArrayList<>();

    {
        // The instance initializer runs before the constructor body, so the socket is built before
        // onCreate calls connect(). Reconnection is on, WebSocket is tried before polling, and a
        // malformed URI is only logged.
        try {
            IO.Options opts = new IO.Options();
            opts.reconnection = true;
            opts.transports = new String[] { WebSocket.NAME, Polling.NAME };
            mSocket = IO.socket(Config.TRACKING_SERVER + "/mTracker",opts);
        } catch (URISyntaxException e) {
            Log.e("exception",e.toString());
        }
    }

    public GpsLocationService() {


    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is driven only through start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // A null intent skips both steps, so a restart without an intent neither adds a location
        // callback nor reposts the notification.
        if(intent !=null){

            String action = intent.getAction();

            startMyLocationUpdates();

            startForegroundService();

        }
        return super.onStartCommand(intent,flags,startId);
    }

    private void startForegroundService() {

        Log.d("ForeGroundService", "Start foreground service.");


        // Create notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            // The user-visible name of the channel.
            CharSequence name = "location";

            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);



            // Create a notification.
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            builder.setContentTitle(getString(R.string.app_name))
                    .setContentText("Location Service Running")
                    .setSmallIcon(R.drawable.app_logo)
                    .setChannelId(NOTIFICATION_CHANNEL_ID);



            // Build the notification.
            Notification notification = builder.build();
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(mChannel);

            // notify and startForeground use the same id, 1, so the foreground call takes over
            // that same notification instead of adding a second one.
            notificationManager.notify(1, notification);

            // Start foreground service.
            startForeground(1, notification);
        }
        else
            {
                // Below O no channel is needed, and the compat builder uses the default priority.
                Notification notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("Location Service Running")
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                        .build();
                startForeground(1,notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();





        // The socket is connected here, before any fix arrives, so the first Ping can go out on a
        // socket that is already connecting.
        mSocket.connect();

        // The UK locale is applied inside the init callback, and only when the engine reports a
        // status other than ERROR.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR){
                    //if there is no error then set language


                    textToSpeech.setLanguage(Locale.UK);
                }
            }
        });

        // The Realm named default2 at schema version 3 is deleted and recreated rather than
        // migrated whenever its schema no longer matches; it is closed in onDestroy.
        myRealm = Realm.getInstance(new RealmConfiguration.Builder(getApplicationContext()).name("default2")
                .schemaVersion(3)
                .deleteRealmIfMigrationNeeded()
                .build());

        model = android.os.Build.MODEL;
        // deviceUUID has to be set before getImeiNumber runs, because that method falls back to it
        // when the phone-state permission is missing.
        deviceUUID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            platform = fieldName;
        }
        platformVersion = Build.VERSION.RELEASE;
        // Stored as the string "true" or "false", and sent that way under isVertual.
        isVirtual = String.valueOf(isVirtual(android.os.Build.MODEL));
        deviceManufacturer = Build.MANUFACTURER;
        IMEI_NUM = getImeiNumber();
        startMyLocationUpdates();

    }

    protected void startMyLocationUpdates() {
        myLocationRequest = LocationRequest.create();
        myLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        myLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        myLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        // With a 50 m smallest displacement, a device that has moved less than 50 m gets no new
        // fix, so no Ping is emitted while it stays put.
        myLocationRequest.setSmallestDisplacement(50);


        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(myLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(GpsLocationService.this);
        settingsClient.checkLocationSettings(locationSettingsRequest);
        // Registration is skipped only when both fine and coarse permissions are denied; either
        // one is enough to continue.
        if (ActivityCompat.checkSelfPermission(GpsLocationService.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(GpsLocationService.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationCallback locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {

                // Only the newest location of a batched result is forwarded.
                onLocationChanged(locationResult.getLastLocation());

            }
        };
        myLocationCallbacks.add(locationCallback);
        // Looper.myLooper() is the calling thread's looper. Both callers are service lifecycle
        // methods, which run on the main thread, so fixes are delivered there.
        LocationServices.getFusedLocationProviderClient(GpsLocationService.this).requestLocationUpdates(myLocationRequest, locationCallback, Looper.myLooper());
    }

    @Override
    public void onDestroy() {
        // Every stored callback has to be removed because each start registered its own; removing
        // only one would leave the others still delivering fixes.
        for (LocationCallback locationCallback : myLocationCallbacks) {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        }
        mSocket.disconnect();
        myRealm.close();
        super.onDestroy();
    }

    public String getImeiNumber() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(this.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Without permission the ANDROID_ID is sent as the imei value and used as the socket
            // ping key.
            return deviceUUID;
        } else {
            return telephonyManager.getDeviceId();
        }
    }


    public static boolean isVirtual(String android_model){
        // True for models that start with sdk, equal google_sdk, or contain Emulator or Android
        // SDK; for example, sdk_gphone_x86 gives true.
        return android_model.startsWith("sdk")
                || "google_sdk".equals(android_model)
                || android_model.contains("Emulator")
                || android_model.contains("Android SDK");
    }

    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connection that is still being set up also counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }



    @Override
    public void onLocationChanged(Location location) {

        send_lat = location.getLatitude();
        send_lng = location.getLongitude();

        if (swap_var == 1) {
            loc_lat1 = location.getLatitude();
            loc_long1 = location.getLongitude();
            swap_var = 2;
        } else {
            loc_lat2 = location.getLatitude();
            loc_long2 = location.getLongitude();

            swap_var = 1;
        }

        // getSpeed() is in m/s, and multiplying by 3.6 gives km/h, so 5 m/s becomes 18 km/h; a fix
        // with no speed reading gives 0.
        double speed_local = location.getSpeed() * 3.6;
        // If this fix has no accuracy, the field keeps the previous fix's value; it starts at 0.
        if (location.hasAccuracy()) {
            accuracy = location.getAccuracy();
        }

        String mode_local = location.getProvider();

        IntentFilter battery = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver reads the sticky battery broadcast without registering anything;
        // level falls back to -1 when the extra is missing.
        Intent batteryStatus = getApplicationContext().registerReceiver(null, battery);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        //sending time in utc format

        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);

        String DATE_NOW = df.format(new Date());

        // If a JSONException occurs partway through, the fields already put stay in place and the
        // Ping is still sent.
        JSONObject gpsJSON = new JSONObject();


        try {
            gpsJSON.put("curLat", location.getLatitude());
            gpsJSON.put("curLong", location.getLongitude());
            gpsJSON.put("curDateTime",DATE_NOW);
            gpsJSON.put("imei", IMEI_NUM);
            gpsJSON.put("batteryStatus", level);
            gpsJSON.put("deviceModel", model);
            gpsJSON.put("deviceUUID", deviceUUID);
            gpsJSON.put("platform", platform);
            gpsJSON.put("platformVersion", Build.VERSION.RELEASE);
            gpsJSON.put("deviceManufacturer", deviceManufacturer);
            // In Android's org.json, putting null removes the key, so deviceSerialNo does not
            // appear in the payload.
            gpsJSON.put("deviceSerialNo", null);
            gpsJSON.put("isVertual", isVirtual);
            gpsJSON.put("mode", mode_local);
            gpsJSON.put("speed", speed_local);
            gpsJSON.put("accuracy", accuracy);
            gpsJSON.put("internetAvail", isOnline());
            gpsJSON.put("poorConnection", !Connectivity.isConnectedFast(getApplicationContext()));
            gpsJSON.put("internetSpeed", Connectivity.speed);
            gpsJSON.put("socketConnected", mSocket.connected());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Emitted on every fix whether or not the socket is connected, with IMEI_NUM as the first
        // argument and the status object as the second.
        mSocket.emit("Ping", IMEI_NUM, gpsJSON);

        // A disconnected socket triggers a manual connect attempt on each fix, in addition to the
        // library's own reconnection.
        if (!mSocket.connected()){

            Toast.makeText(getApplicationContext(), "Reconnecting to Server",Toast.LENGTH_LONG).show();

            mSocket.connect();
        }
        // Three outcomes: online and fast gives no warning, online but slow shows a toast, and
        // offline shows a toast and speaks, where QUEUE_FLUSH drops any speech still queued.
        if (isOnline() && !Connectivity.isConnectedFast(getApplicationContext())) {

            Toast.makeText(getApplicationContext(), "Poor Internet Connection",Toast.LENGTH_LONG).show();

        }
        if (!isOnline()){
            Toast.makeText(getApplicationContext(), "Check Internet Connection",Toast.LENGTH_LONG).show();
            textToSpeech.speak("Please Check For Internet Connection",TextToSpeech.QUEUE_FLUSH,null);

        }
    }
}
