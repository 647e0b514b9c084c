/*
 * Confirms a student's boarding or alighting with a four-digit OTP: the dialog reads the code,
 * gathers a location fix and POSTs an attendance record built from the given student and trip
 * data. onClick runs justClick, which calls validateStudent only for a four-character entry, and
 * then always dismisses the dialog. Because of that, every message appears as a Snackbar on the
 * host view passed in, not on the dialog. On success the spoken and shown message depends on
 * studentArrBoarding[3]. The host's frame_container is then replaced by a MainTabFragment carrying
 * whichever trip arrays were given.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.config.Config;
import normevik.com.attendancego.pojo.studentlist.StudentListPojo;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonParseException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class OTPCustomDialog extends Dialog implements View.OnClickListener {

    public Button otpBtn;
    public EditText otpEt;
    public GPSTracker gpsTracker;
    Context context;
    StudentListPojo studentListPojo;
    LocationManager locationManager;
    boolean isGPSEnabled, isNetworkEnabled;
    /**
     * latitude and longitude are the values sent; lati and longi hold the last single-shot fix and
     * start at 0.0, which validateStudent treats as no fix yet.
     */
    double latitude, longitude, lati, longi;
    /**
     * Read by position: [1] and [2] are sent as ids, [3] is the type compared with "IN", [4] must
     * parse as an integer and [5] is sent as schoolVehicles; index 0 is not read here.
     */
    String[] studentArrBoarding;
    TextToSpeech textToSpeech;
    /**
     * Host view for every Snackbar; it outlives this dialog, which is dismissed before any reply
     * arrives.
     */
    View view;
    String otpStr, locationfrom;
    String[] pickUpClick, pickupArray, dropArray;
    FragmentManager fragmentManager;

    public OTPCustomDialog(@NonNull Context context, StudentListPojo studentListPojo, LocationManager locationManager, String[] studentArrBoarding, View view, String[] pickUpClick, String[] pickupArray, String[] dropArray, FragmentManager fragmentManager) {
        super(context);
        this.context = context;
        this.studentListPojo = studentListPojo;
        this.locationManager = locationManager;
        this.studentArrBoarding = studentArrBoarding;
        this.view = view;
        this.pickUpClick = pickUpClick;
        this.pickupArray = pickupArray;
        this.dropArray = dropArray;
        this.fragmentManager = fragmentManager;
        // The engine initialises asynchronously, and the UK locale is set only when initialisation
        // does not report ERROR.
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status!=TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.UK);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_custom_dialog_layout);
        otpBtn = (Button)findViewById(R.id.otp_btn);
        otpEt = (EditText)findViewById(R.id.otp_et);
        otpBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.otp_btn:
                justClick();
                break;
        }
        // Runs after any click, so the dialog closes even when the OTP was rejected locally or the
        // request is still pending.
        dismiss();
    }

    public void justClick(){
        otpStr = otpEt.getText().toString().trim();
        // Only the length after trimming is checked: " 1234 " becomes "1234" and passes, while
        // "123" or "12345" clear the field; non-digit characters are not rejected.
        if(otpStr.length() == 4){
            validateStudent();
        }else{
            otpEt.setText("");
            Snackbar.make(view, "Please Enter valid OTP", Snackbar.LENGTH_SHORT).show();
        }
    }

    public void validateStudent() throws JsonParseException {
        // Replaces the manager given to the constructor with the system one before the provider
        // states are read.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        isGPSEnabled   =   locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Without a fix on the device yet, the callback arrives after this method has sent the
        // request, so lati and longi can still hold values from an earlier call, or 0.0 at first.
        SingleShotLocationProvider.requestSingleUpdate(context, new SingleShotLocationProvider.LocationCallback() {
            @Override
            public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                lati = location.latitude;
                longi = location.longitude;
            }
        });
        /*When GPS is ON....*/
        gpsTracker = new GPSTracker(context);
        // The fix is used only when both providers are on and the tracker can locate; otherwise
        // latitude, longitude and locationfrom keep what an earlier call left, which on the first
        // call is 0.0, 0.0 and null.
        if(isGPSEnabled && isNetworkEnabled && gpsTracker.canGetLocation()){
            latitude = gpsTracker.getLatitude();
            longitude = gpsTracker.getLongitude();
            // A zero pair means no single-shot fix has arrived, so the tracker's coordinates are
            // kept and tagged "lbs"; any other pair replaces them and is tagged "gps".
            if(lati == 0.0 && longi == 0.0) {
                locationfrom = "lbs";
            }else{
                latitude = lati;
                longitude = longi;
                locationfrom = "gps";
            }
        }

        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, and "ISO" is not a
        // standard ID, so the timestamp below is formatted in GMT.
        TimeZone tz = TimeZone.getTimeZone("ISO");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());
        JSONObject jsonObject = new JSONObject();
        JSONObject eval = new JSONObject();
        JSONObject eval1 = new JSONObject();
        JSONObject eval2 = new JSONObject();
        try {
            // Referenced records are sent as small objects pairing an "_eval" kind with a value.
            eval.put("_eval", "Id");
            eval.put("value", studentArrBoarding[1]);

            eval1.put("_eval", "dayStart");
            eval1.put("value", nowAsISO);

            eval2.put("_eval", "Id");
            eval2.put("value", studentArrBoarding[2]);

            jsonObject.put("rfid", studentListPojo.getRfid());
            jsonObject.put("scheduledTrips", eval);
            jsonObject.put("date", eval1);
            jsonObject.put("schoolTrip", eval2);
            jsonObject.put("type", studentArrBoarding[3]);
            // new Integer throws NumberFormatException for a non-numeric count, and that is not a
            // JSONException, so the catch below does not take it.
            jsonObject.put("totalStudents", new Integer(studentArrBoarding[4]));
            jsonObject.put("lat", latitude);
            jsonObject.put("lng", longitude);
            // org.json removes a key whose value is null, so "mode" is left out when locationfrom
            // was never set.
            jsonObject.put("mode", locationfrom);
            jsonObject.put("schoolVehicles", studentArrBoarding[5]);
            jsonObject.put("app", "Roaster");
            jsonObject.put("otp", otpStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A new queue is made on each call; the finished listener below stops it once this request
        // ends, so its worker threads do not outlive the request.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, Config.ATTENDANCE_URL, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply without "msg" counts as success; any reply carrying "msg" is handled as
                // a failure.
                if(!response.has("msg")){
                    // Type "IN", in any letter case, is reported as boarding, and every other type
                    // as de-boarding.
                    if(studentArrBoarding[3].equalsIgnoreCase("IN")){
                        textToSpeech.speak("Employee onboarded", TextToSpeech.QUEUE_FLUSH, null);
                        Snackbar.make(view, "Employee On-boarded", Snackbar.LENGTH_SHORT).show();
                    }else {
                        textToSpeech.speak("Employee deboarded", TextToSpeech.QUEUE_FLUSH, null);
                        Snackbar.make(view, "Employee De-boarded", Snackbar.LENGTH_SHORT).show();
                    }
                    MainTabFragment mainTabFragment = new MainTabFragment();
                    /*argument*/
                    Bundle bundle = new Bundle();
                    /*pass argument here*/
                    if(pickupArray != null) {
                        bundle.putStringArray("pickupStarted", pickupArray);
                        mainTabFragment.setArguments(bundle);
                    }
                    if(dropArray != null) {
                        bundle.putStringArray("dropStarted", dropArray);
                        mainTabFragment.setArguments(bundle);
                    }
                    if(pickUpClick != null){
                        bundle.putStringArray("pickUpClick", pickUpClick);
                        mainTabFragment.setArguments(bundle);
                    }
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, mainTabFragment);
                    fragmentTransaction.commit();
                }else {
                    try {
                        // Only the "otp not matched" message, compared without regard to case, is
                        // shown; other messages produce no feedback.
                        if(response.getString("msg").equalsIgnoreCase("otp not matched")){
                            Snackbar.make(view, "OTP does not matched", Snackbar.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Snackbar.make(view, "Error!", Snackbar.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", SaveSharedPreference.getToken(context));
                return headers;
            }
        };
        // 5-second timeout with Volley's default retry count; multiplier 1f keeps every retry at 5
        // seconds.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                requestQueue.stop();
            }
        });
        requestQueue.add(objectRequest);
    }

}
