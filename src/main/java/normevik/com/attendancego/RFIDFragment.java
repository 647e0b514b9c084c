/*
 * Runs the RFID attendance screen for one school trip. onCreateView reads the trip arrays from the
 * arguments and fixes a location. onViewCreated copies the array's slots into trip fields, wires
 * the buttons and fetches today's running-trip counters. Each code entered in the input is posted
 * with that location to the attendance endpoint; a match opens a StudentDetails panel and
 * refreshes the counters through isTripRunning. The end-trip, cancel, back and manual-boarding
 * controls hand off to dialogs or other fragments, and all later requests read the fields set in
 * the two creation callbacks, so those callbacks must run first.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.config.Config;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFIDFragment extends Fragment {
    EditText rfid_input;
    View view;
    ActionBar actionBar;
    String RFID_URL = "";
    TextView absentTV, onboardTV, debordTV;
    ProgressDialog pd;
    ImageView cancleTrip, home_img, backToSchedudeule;
    String pick_up_addr = null;
    String finalAddr = null;
    LinearLayout trip_status_btn,tripStatusAtRfid;
    /**
     * Slots 0 to 9 hold image, first, last and middle name, stop name, status type, on-board
     * count, de-board count, students still to board and the scanned code; the remaining slots
     * stay null and are passed on as they are.
     */
    String[] studentInfoResult = new String[20];
    String token;
    /**
     * tripStatus becomes "pickup" or "drop" only when the chosen argument array's first slot is
     * non-null; the end-trip and cancel handlers branch on it.
     */
    String tripId, scheduleId, schoolVehicles, dateISO, attendanceType, tripStatus, absentStudent, onboard, debord,tripStatusSpeechString;
    int totalStudents;
    boolean finishTripActive = false;
    /**
     * Holds whichever trip array onViewCreated read last, for the manual boarding tab.
     */
    Bundle mainTabBundel;
    protected LocationManager locationManager;
    TextView manualBoardingList;
    String[] dropArray,pickupArray,pickUpClick;
    boolean isGPSEnabled;
    boolean isNetworkEnabled;
    /**
     * latitude, longitude and locationfrom are what each scan posts; lati and longi only receive
     * the single-shot callback.
     */
    double latitude;
    double longitude; TextView trip_status_name;
    double lati;
    double longi;
    String str;
    public GPSTracker gpsTracker;
    String locationfrom;
    boolean status = false;
    @Nullable
    @Override
    public Context getContext() {
        return super.getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each of the three keys may be absent, leaving its array null; onViewCreated applies them
        // in the order pickup, drop, pickup-click, so when several are present the later one sets
        // the title, bundle and trip fields.
        Bundle args = getArguments();
        dropArray = args.getStringArray("dropStarted");
        pickupArray = args.getStringArray("pickupStarted");
        pickUpClick = args.getStringArray("pickUpClick");
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Without a fix on the device yet, the single-shot callback arrives after onCreateView has
        // returned, so lati and longi can still be 0.0 when they are checked below.
        SingleShotLocationProvider.requestSingleUpdate(getContext(),
                new SingleShotLocationProvider.LocationCallback() {
                    @Override public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                        lati =  Double.valueOf(location.latitude);
                        longi = Double.valueOf(location.longitude);

                    }
                });
       gpsTracker = new GPSTracker(getContext());
        // Only when both providers are on and the tracker can locate are latitude, longitude and
        // locationfrom set; otherwise each scan posts 0.0 for both and a null mode.
        if (isGPSEnabled == true && isNetworkEnabled == true) {
            if (gpsTracker.canGetLocation()) {
                double getInitialLat = gpsTracker.getLatitude();
                double getInitiLong = gpsTracker.getLongitude();
                // A zero pair means the single-shot fix has not arrived, so the tracker's reading
                // is used and tagged "lbs"; a fix already stored in lati and longi is tagged
                // "gps".
                if(lati==0.0 && longi==0.0){
                    latitude = getInitialLat;
                    longitude = getInitiLong;
                    locationfrom="lbs";
                }else{
                    locationfrom="gps";
                    latitude = lati;
                    longitude = longi;
                }
            }
        }
         // Kept in a field because the Snackbar in isTripRunning anchors to it.
         view = inflater.inflate(R.layout.fragment_rfid, container, false);
       return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        token = SaveSharedPreference.getToken(getContext());
        // The dialog must exist before isTripRunning below, which shows it straight away.
        pd = new ProgressDialog(getActivity());
        absentTV = (TextView) getView().findViewById(R.id.absent);
        onboardTV = (TextView) getView().findViewById(R.id.onboard);
        debordTV = (TextView) getView().findViewById(R.id.deboard);

        // Java maps an unrecognised zone ID such as this one to GMT, so the formatted time is in
        // GMT and matches the literal Z suffix. dateISO is taken once per view, so every later
        // counter query and the cancel endTime reuse this moment rather than the current time.
        TimeZone tzn = TimeZone.getTimeZone("ISO");
        SimpleDateFormat dateFormatz = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormatz.setTimeZone(tzn);
        Date curDate = new Date();
        dateISO = dateFormatz.format(curDate);
        // The reply is delivered on the main thread after this method returns, so rfid_input,
        // assigned further down, is already set when the response handler focuses it.
        isTripRunning();

        // Find all layout id and object //

        trip_status_name=(TextView)getView().findViewById(R.id.trip_status_name);
        manualBoardingList = (TextView)getView().findViewById(R.id.manual_boarding_list);
        tripStatusAtRfid = (LinearLayout)getView().findViewById(R.id.trip_status_btn);
        cancleTrip = (ImageView) getView().findViewById(R.id.cancel_trip);
        backToSchedudeule = (ImageView)getView().findViewById(R.id.back_to_schedudeule);
        rfid_input = (EditText) getView().findViewById(R.id.rfid_input);
        rfid_input.setEnabled(true);
        // Pickup layout: 0 schedule id, 1 trip id, 2 attendance type, 3 student total, 4 vehicles,
        // 5 title. The total is parsed as an int, so a non-numeric slot 3 throws
        // NumberFormatException here.
        if(pickupArray != null){
            actionBar.setTitle(pickupArray[5]);
            mainTabBundel = new Bundle();
            mainTabBundel.putStringArray("pickupStarted",pickupArray);
            manualBoardingList.setText("Manual On-Boarding");
            if(pickupArray[0] != null){
                tripStatus = "pickup";
                scheduleId = pickupArray[0];
                tripId = pickupArray[1];
                attendanceType = pickupArray[2];
                totalStudents = new Integer(pickupArray[3]);
                schoolVehicles = pickupArray[4];
                trip_status_name.setText("Pick-up Completed");
                tripStatusSpeechString = "Pick-up Completed";
            }
        }
        // The drop layout differs from pickup: slot 4 is the flag read by the end-trip button,
        // vehicles move to slot 5 and the title to slot 6.
        if(dropArray != null){
            actionBar.setTitle(dropArray[6]);
            mainTabBundel = new Bundle();
            mainTabBundel.putStringArray("dropStarted",dropArray);
            manualBoardingList.setText("Manual De-Boarding");
            if(dropArray[0] != null){
                tripStatus = "drop";
                scheduleId = dropArray[0];
                tripId = dropArray[1];
                attendanceType = dropArray[2];
                totalStudents = new Integer(dropArray[3]);
                schoolVehicles = dropArray[5];
                trip_status_name.setText("End Trip");
                tripStatusSpeechString = "End Trip";
            }
        }
        // Same slot layout as the pickup array; checked last, so it overrides the other two when
        // more than one was passed.
        if(pickUpClick != null){
            actionBar.setTitle(pickUpClick[5]);
            mainTabBundel = new Bundle();
            mainTabBundel.putStringArray("pickUpClick",pickUpClick);
            manualBoardingList.setText("Manual On-Boarding");
            if(pickUpClick[0] != null){
                tripStatus = "pickup";
                scheduleId = pickUpClick[0];
                tripId = pickUpClick[1];
                attendanceType = pickUpClick[2];
                totalStudents = new Integer(pickUpClick[3]);
                schoolVehicles = pickUpClick[4];
                trip_status_name.setText("Pick-up Completed");
                tripStatusSpeechString = "Pick-up Completed";
            }
        }
        // Builds the end-trip payload with the trip id and device IMEI and hands it to
        // PickUpCompleteDialog together with the label chosen above.
        tripStatusAtRfid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tripStatus.equalsIgnoreCase("pickup")){
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("_id",tripId);
                        jsonObject.put("pickup","END");
                        jsonObject.put("imei",getImeiNumber());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PickUpCompleteDialog cdd=new PickUpCompleteDialog(getContext(),jsonObject,tripStatusSpeechString,getFragmentManager(),getActivity());
                    cdd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    cdd.show();
                }else {
                    // For a drop trip the pickup leg is reported CANCELED when dropArray[4] is
                    // "true" and END otherwise; drop is END either way.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("_id",tripId);
                        if(dropArray[4].equalsIgnoreCase("true")){
                            jsonObject.put("drop","END");
                            jsonObject.put("pickup","CANCELED");
                        }else{
                            jsonObject.put("drop","END");
                            jsonObject.put("pickup","END");
                        }
                        jsonObject.put("imei",getImeiNumber());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PickUpCompleteDialog cdd=new PickUpCompleteDialog(getContext(),jsonObject,tripStatusSpeechString,getFragmentManager(),getActivity());
                    cdd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    cdd.show();
                }
            }
        });
        rfid_input.setOnEditorActionListener(new TextView.OnEditorActionListener() { //Listner for Input code Edittext
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on an Enter or numpad Enter key event of any action, or on the IME Done
                // action; the typed text is echoed in a toast and sent as the code.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)) || ( actionId == EditorInfo.IME_ACTION_DONE)) {
                    Toast.makeText(getActivity(),rfid_input.getText().toString(),Toast.LENGTH_SHORT).show();
                    try {
                        validateRFIDCode(rfid_input.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false leaves the editor's own handling of the action in place.
                return false;
            }
        });
        cancleTrip.setOnClickListener(new View.OnClickListener() { // Cancel Trip When Trip Is Cancleed ByUser Start
            @Override
            public void onClick(View v) {
                cancleTripBtn();
            }
        });
        backToSchedudeule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushed on the back stack so Back returns to this screen.
                FragmentTransaction fm = getFragmentManager().beginTransaction();
                fm.replace(R.id.frame_container, new ScheduleListWithStatus());
                fm.addToBackStack(null);
                fm.commit();
            }
        });
        manualBoardingList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab fragment receives only the single array stored in mainTabBundel.
                MainTabFragment myFragment = new MainTabFragment();
                myFragment.setArguments(mainTabBundel);
                FragmentTransaction manageTransaction = getFragmentManager().beginTransaction();
                manageTransaction.replace(R.id.frame_container, myFragment);
                manageTransaction.addToBackStack(null);
                manageTransaction.commit();
            }
        });
    }
    /**
     * Marks the current leg CANCELED, pickup or drop according to tripStatus, with the schedule
     * and trip ids, and hands the payload to CancelCustomDialogClass.
     */
    private void cancleTripBtn() {

        JSONObject childFilter = new JSONObject();
        try {
            childFilter.put("_id", tripId);
            childFilter.put("ScheduleSchool",scheduleId);
            if(tripStatus.equalsIgnoreCase("pickup")){
                childFilter.put("pickup", "CANCELED");
            }
            if(tripStatus.equalsIgnoreCase("drop")){
                childFilter.put("drop", "CANCELED");
            }
            // endTime is the time this view was created, not the moment of cancelling.
            childFilter.put("endTime",dateISO);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CancelCustomDialogClass cdd=new CancelCustomDialogClass(getContext(),childFilter,getFragmentManager(),getActivity());
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        cdd.show();
    }

    /**
     * Posts one scanned code and routes the reply: a body without a "msg" key counts as a match, a
     * body with one as a rejection. The progress dialog stays up until one of the listeners hides
     * it.
     */
    private void validateRFIDCode(String RFID_CODE) throws JSONException {
        pd.setMessage("Fetching Data . . .");
        pd.show();
        RFID_URL = RFID_URL + "&scheduledTrips="+ scheduleId +"&schoolTrip="+ tripId;

        // Same GMT formatting as dateISO but taken fresh for each scan, then wrapped with _eval
        // dayStart as the date filter.
        TimeZone tzz = TimeZone.getTimeZone("ISO");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(tzz);
        Date currDate = new Date();
        String datez = dateFormat.format(currDate);

        JSONObject mainFilter = new JSONObject();
        JSONObject childFilter = new JSONObject();
        JSONObject childFilter2 = new JSONObject();
        JSONObject childFilter3 = new JSONObject();

        // The schedule and trip ids are each wrapped as an object with _eval "Id" and the id as
        // value.
        childFilter.put("_eval", "Id");
        childFilter.put("value", scheduleId);

        childFilter2.put("_eval", "dayStart");
        childFilter2.put("value", datez);

        childFilter3.put("_eval", "Id");
        childFilter3.put("value", tripId);

        mainFilter.put("rfid", RFID_CODE);
        mainFilter.put("scheduledTrips", childFilter);
        mainFilter.put("date", childFilter2);
        mainFilter.put("schoolTrip", childFilter3);
        mainFilter.put("type", attendanceType);
        mainFilter.put("totalStudents", totalStudents);
        mainFilter.put("totalStudents", totalStudents);
        mainFilter.put("lat",latitude);
        mainFilter.put("lng",longitude);
        mainFilter.put("mode",locationfrom);
        mainFilter.put("schoolVehicles",schoolVehicles);
        // A new request queue is created on every scan, stopped once its request has finished.
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Config.ATTENDANCE_URL, mainFilter, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pd.hide();
                // The crew may have left this screen before the reply.
                if (!isAdded()) return;
                if(!response.has("msg")){
                    // A new array per scan, so a field absent from this response stays null.
                    studentInfoResult = new String[20];
                    status=true;
                    try {
                        // Only the image and name parts are optional; a missing name, poi,
                        // student, onboard or debord throws into the catch, which leaves the later
                        // slots null but still opens the details panel.
                        JSONObject nameObject = response.getJSONObject("name");
                        if (response.has("img")) {
                            studentInfoResult[0] = response.getString("img");
                        }
                        if (nameObject.has("fname")) {
                            studentInfoResult[1] = nameObject.getString("fname");
                        }
                        if (nameObject.has("lname")) {
                            studentInfoResult[2] = nameObject.getString("lname");
                        }
                        if (nameObject.has("mname")) {
                            studentInfoResult[3] = nameObject.getString("mname");
                        }

                        // The stop name comes from the first element of the poi array, nested one
                        // level under another poi key.
                        JSONArray innerObjectArray = response.getJSONArray("poi");
                        JSONObject poiObject = (JSONObject) innerObjectArray.get(0);
                        JSONObject poiResult = poiObject.getJSONObject("poi");

                        studentInfoResult[4] = poiResult.getString("poiname");

                            JSONObject statusObject = response.getJSONObject("student");
                            studentInfoResult[5] = statusObject.getString("statusType");

                            studentInfoResult[6] = String.valueOf(response.getInt("onboard"));

                            studentInfoResult[7] = String.valueOf(response.getInt("debord"));
                            // Students still to board is the total minus the on-board count; with
                            // 30 students and 12 on board, slot 8 is "18".
                            int boardcount = totalStudents-response.getInt("onboard");
                            studentInfoResult[8] = String.valueOf(boardcount);

                            studentInfoResult[9] = RFID_CODE;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    StudentDetails stDet = new StudentDetails();
                    Bundle detailsBundle = new Bundle();
                    detailsBundle.putStringArray("studentDetails", studentInfoResult);
                    detailsBundle.putStringArray("dropArray",dropArray);
                    detailsBundle.putStringArray("pickupArray",pickupArray);
                    detailsBundle.putStringArray("pickUpClick",pickUpClick);
                    stDet.setArguments(detailsBundle);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // Added, not replaced, into details_container, so each match puts another
                    // StudentDetails there.
                    transaction.add(R.id.details_container, stDet).commit();
                    // Refreshes the absent, on-board and de-board counters after the match.
                    isTripRunning();
                    rfid_input.getText().clear();
                    rfid_input.requestFocus();
                }else{
                    // A rejected code only clears the input; the counters and the details panel
                    // are left as they were.
                    status = false;
                    rfid_input.getText().clear();
                    Toast.makeText(getActivity(), "Incorrect rfid... Please Scan Again...", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hide();
                if (!isAdded()) return;
                Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", SaveSharedPreference.getToken(getContext()));
                return headers;
            }};
        // 5000 ms first timeout, one retry, multiplier 1: Volley adds the timeout times the
        // multiplier before retrying, so the retry waits 10000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                requestQueue.stop();
            }
        });
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Returns "NA" when READ_PHONE_STATE is not granted; this method does not request the
     * permission.
     */
    public String getImeiNumber() {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "NA";
        }
        return telephonyManager.getDeviceId();
    }

    /**
     * Queries the status endpoint for trips created on or after dateISO's day start whose drop or
     * pickup is START, and shows the first result's absent, on-board and de-board counts. An empty
     * array only raises a "Trip not started" snackbar.
     */
    public void isTripRunning() {
        pd.setMessage("Wait. . .");
        pd.show();

        // Resulting body: _find holding createdAt $gte an object with _eval dayStart and value
        // dateISO, plus $or of drop START and pickup START.
        JSONObject startDate = new JSONObject();
        JSONObject findFilter = new JSONObject();
        JSONObject findFilterForTripCount = new JSONObject();
        try {
            startDate.put("_eval", "dayStart");
            startDate.put("value", dateISO);
            JSONObject createdAt = new JSONObject();
            createdAt.put("$gte",startDate);
            JSONObject orObject1 = new JSONObject();
            orObject1.put("drop","START");
            JSONObject orObject2 = new JSONObject();
            orObject2.put("pickup","START");
            JSONArray orArray = new JSONArray();
            orArray.put(0,orObject1);
            orArray.put(1,orObject2);
            findFilter.put("createdAt",createdAt);
            findFilter.put("$or",orArray);
            findFilterForTripCount.put("_find",findFilter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        CustomJsonArrayRequest jsonArrayRequest = new CustomJsonArrayRequest(Request.Method.POST, Config.CHECK_STATUS_URL, findFilterForTripCount, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                pd.hide();
                if (!isAdded()) return;
                if (response.length()<=0){
                    Snackbar.make(view, "Trip not started", Snackbar.LENGTH_SHORT).show();
                } else {
                    try {
                        // Only the first matching trip is read; its three counts are read as
                        // strings and written straight into the TextViews.
                        JSONObject jsonObject = (JSONObject) response.get(0);
                        absentStudent=jsonObject.getString("absentStudent");
                        debord=jsonObject.getString("debord");
                        onboard=jsonObject.getString("onboard");
                        absentTV.setText(absentStudent);
                        onboardTV.setText(onboard);
                        debordTV.setText(debord);
                        rfid_input.requestFocus();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hide();
                if (!isAdded()) return;
                Toast.makeText(getContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", SaveSharedPreference.getToken(getContext()));
                return headers;
            }
        };
        // Same timeout and retry as the scan request.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                requestQueue.stop();
            }
        });
        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Posts a JSON object body but parses the reply as a JSON array, which JsonObjectRequest does
     * not do.
     */
    public class CustomJsonArrayRequest extends JsonRequest<JSONArray> {
        public CustomJsonArrayRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONArray> listener,
                                      Response.ErrorListener errorListener) {
            // A null object sends no body; otherwise the object's string form is the body.
            super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
        }

        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes with the charset named in the response headers, defaulting to UTF-8; an
                // unsupported charset or malformed JSON becomes a ParseError delivered to the
                // error listener.
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    }
}
