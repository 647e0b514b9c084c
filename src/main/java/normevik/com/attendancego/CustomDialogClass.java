/*
 * Confirmation dialog that starts a pickup trip. Pressing start checks for a GPS fix and posts a
 * new trip; on success it fetches the route's points of interest, orders them with TSPAlgorithm
 * and posts the ordered list back against the new trip id. Starting also writes the current
 * position into the saved per-schedule location map, and the ordering step later reads that entry
 * as the route's start point, so getLocationData must run before getPoiForSorting. The caller's
 * pickUpClick array is shared state: it supplies the schedule and route ids, receives the trip id
 * and status, and is then handed to the RFIDFragment shown afterwards.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.config.Config;
import normevik.com.attendancego.pojo.UserMaster;
import normevik.com.attendancego.pojo.routepoipojo.Poi;
import normevik.com.attendancego.pojo.routepoipojo.Pous;
import normevik.com.attendancego.pojo.routepoipojo.RouteMarkerModel;
import normevik.com.attendancego.pojo.routepoipojo.RoutePoiPojo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomDialogClass extends Dialog implements View.OnClickListener {
    public Context c;
    public Dialog d;
    public Button startBtnDia, cancleBtnOnDia;
    /**
     * Device id sent with the trip, or "NA" when phone-state permission is missing; set in
     * onCreate.
     */
    String IMEI;
    /**
     * Copied from GpsLocationService's static fields by getLocationData and used to build the
     * saved "lat,lng" value.
     */
    double lati, longi;
    TextToSpeech speechStartPickUp;
    /**
     * Set to 1 once getLocationData has seen a non-zero latitude, otherwise 0.
     */
    int loc_status = 0;
    /**
     * The caller's array, held by reference. Index 0 is the schedule id, used both as a request
     * field and as the saved-location key. Index 6 goes into the route query as id. The pickup
     * response writes the trip id into index 1 and "IN" into index 2, and the caller's array sees
     * both changes.
     */
    String[] pickUpClick;
    public FragmentManager fragmentManager;
    /**
     * Parsed from the stored session JSON in onCreate; its getSupAdmin value goes into both the
     * trip body and the route query.
     */
    public UserMaster userMaster;
    /**
     * Root content view of the host activity, used as the anchor for every Snackbar.
     */
    View snackView;
    RoutePoiPojo routePoiPojo;

    /**
     * Markers in the order the route returned them, with the saved start point at index 0 when one
     * is found; the positions TSPAlgorithm returns index into this list.
     */
    List<RouteMarkerModel> routeMarkerModelList = new ArrayList<>();
    List<RouteMarkerModel> routeMarkerModelListCopy = new ArrayList<>();
    /**
     * The same markers reordered by the positions TSPAlgorithm returns; serialised and posted by
     * sendSortedPoi.
     */
    List<RouteMarkerModel> shortestPathList = new ArrayList<RouteMarkerModel>();
    HashMap<Integer,Double> hm = new HashMap<Integer, Double>();
    /**
     * Set to the point whose own route index is 1, with latitude taken from coordinate 1 and
     * longitude from coordinate 0.
     */
    LatLng latLngDet = null;

    /**
     * The context must be an Activity, because its window's content view is looked up here for
     * Snackbars; any other context makes the cast throw.
     */
    public CustomDialogClass(Context a, String[] pickUpClick, FragmentManager fragmentManager) {
        super(a);
        c = a;
        this.pickUpClick = pickUpClick;
        this.fragmentManager = fragmentManager;
        snackView = ((Activity) c).getWindow().getDecorView().findViewById(android.R.id.content);
    }

    /**
     * Returns "NA" when READ_PHONE_STATE is not granted, so the trip body is still built without
     * the permission; otherwise returns the TelephonyManager device id.
     */
    public String getImeiNumber(){
        TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "NA";
        }
        return telephonyManager.getDeviceId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The UK locale is applied only when speech initialisation does not report ERROR.
        speechStartPickUp = new TextToSpeech(c, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int i) {
                if(i != TextToSpeech.ERROR){
                    speechStartPickUp.setLanguage(Locale.UK);
                }
            }
        });

        IMEI = getImeiNumber();

        String userDataJson = SaveSharedPreference.getUserDataSession(getContext());
        Gson gson = new GsonBuilder().create();
        // changePickUpStatus and getPoiForSorting both call getSupAdmin on this object, so the
        // stored session must parse into it.
        userMaster = gson.fromJson(userDataJson, UserMaster.class);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_start_trip);

        startBtnDia = (Button) findViewById(R.id.startBtnDia);
        cancleBtnOnDia = (Button) findViewById(R.id.cancleBtnOnDia);
        startBtnDia.setOnClickListener(this);
        cancleBtnOnDia.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startBtnDia:
                try {
                    changePickUpStatus();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.cancleBtnOnDia:
                dismiss();
                break;
            default:
                break;
        }
        // Runs after every branch, so a start press closes the dialog while its request is still
        // pending; the callbacks keep working through the stored context and fragment manager.
        dismiss();
    }

    /**
     * Builds the trip-start body, then either warns about GPS or posts the body to ADD_TRIP_URL.
     * startTime is the current instant formatted in UTC with milliseconds and a literal Z. When a
     * fix exists, the location check also stores the position as this schedule's start before the
     * request goes out.
     */
    private void changePickUpStatus() throws JSONException {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ScheduleSchool", pickUpClick[0]);
        jsonObject.put("pickup", "START");
        jsonObject.put("startTime", nowAsISO);
        jsonObject.put("startTime", nowAsISO);
        jsonObject.put("supAdmin", userMaster.getSupAdmin());
        jsonObject.put("imei", IMEI);
        jsonObject.put("app", "Roaster");
        // A zero return means there is no fix yet: the GPS service is started so that a later
        // press can succeed, and no trip is posted.
        if (getLocationData() == 0) {
            c.startService(new Intent(c, GpsLocationService.class));
            Snackbar.make(snackView, "Please Check For GPS !", Snackbar.LENGTH_SHORT).show();
            speechStartPickUp.speak("Please Check For GPS", TextToSpeech.QUEUE_FLUSH, null);
        } else {
            RequestQueue queue = Volley.newRequestQueue(getContext());
            JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, Config.ADD_TRIP_URL, jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            c.startService(new Intent(c, GpsLocationService.class));
                            speechStartPickUp.speak("Pickup started", TextToSpeech.QUEUE_FLUSH, null);
                            Snackbar.make(snackView, "Pickup Started", Snackbar.LENGTH_SHORT).show();
                            try {
                                // The new trip's _id goes into the shared array and drives the
                                // route request. If _id is missing, both the status change and the
                                // route fetch are skipped, but the fragment below is still shown.
                                pickUpClick[1] = response.getString("_id");
                                pickUpClick[2] = "IN";
                                getPoiForSorting(response.getString("_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // RFIDFragment receives pickUpClick with the trip id and status filled
                            // in, and replaces whatever is in frame_container.
                            Bundle bundle = new Bundle();
                            RFIDFragment rfidFragment = new RFIDFragment();
                            bundle.putStringArray("pickUpClick", pickUpClick);
                            rfidFragment.setArguments(bundle);
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.frame_container, rfidFragment);
                            transaction.commit();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Snackbar.make(snackView, "Error!", Snackbar.LENGTH_SHORT).show();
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
            // Uses a 5 second timeout and one retry; the backoff multiplier of 1 keeps the same
            // timeout on the retry.
            objectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
            queue.add(objectRequest);
        }
    }

    /**
     * Returns 1 and records the position when GpsLocationService holds a non-zero latitude,
     * otherwise returns 0; a real fix at latitude 0.0 is also read as no fix. The saved string is
     * read as key=value pairs. For "{S1=12.5,77.1, S2=13.0,77.6}" the first and last characters
     * are dropped and each ", " becomes a line break, which gives keys S1 and S2. This schedule's
     * entry is then set to the new "lat,lng" and the map is saved. When nothing is stored (null),
     * no map is saved at all.
     */
    public int getLocationData() {
        if (GpsLocationService.send_lat == 0.0) {
            loc_status = 0;
        } else {
            loc_status = 1;
            lati = GpsLocationService.send_lat;
            longi = GpsLocationService.send_lng;
            String latLng = SaveSharedPreference.getLatLng(getContext());
            String locationCoordinates = String.valueOf(lati) + "," + String.valueOf(longi);
            HashMap<String, String> latLngMap;
            latLngMap = new HashMap<String, String>();
            if (latLng != null) {
                if (latLng.length() > 0) {
                    Properties properties = new Properties();
                    try {
                        properties.load(new StringReader(latLng.substring(1, latLng.length() - 1).
                                replace(", ", "\n")));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    for (Map.Entry<Object, Object> e : properties.entrySet()) {
                        latLngMap.put((String) e.getKey(), (String) e.getValue());
                    }
                    // HashMap.put replaces any earlier entry for this schedule, so only the latest
                    // position is kept.
                    latLngMap.put(pickUpClick[0], locationCoordinates);
                } else {
                    latLngMap.put(pickUpClick[0], locationCoordinates);
                }
                SaveSharedPreference.setLatLng(getContext(), latLngMap);
            }
        }
        return loc_status;
    }

    /**
     * Fetches the route's points for schedule pickUpClick[0], builds markers and orders them.
     * Index 0 of routeMarkerModelList is the saved start; each point then gets route index 1, 2, 3
     * and so on in response order. The positions TSPAlgorithm returns are read as 1-based, so
     * position p selects element p-1. With s = [1, 3, 2] the order is start, then the second
     * point, then the first. The ordered markers go to sendSortedPoi under the given trip id.
     */
    private void getPoiForSorting(final String tripId){
        String url = Config.ROUTE_SERVER + "/trackRoute/routepath/getRoutePathWithPoiRoster?id="
                +pickUpClick[6]+"&user="+userMaster.getSupAdmin()+"&shedule_id="+pickUpClick[0];

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(response.length() > 0 && response!=null){
                            Gson gson = new GsonBuilder().create();
                            routePoiPojo = gson.fromJson(response.toString(), RoutePoiPojo.class);
                            boolean start = true;
                            int i = 1;
                            for(Pous pous : routePoiPojo.getPoi()){
                                RouteMarkerModel routeMarkerModel = new RouteMarkerModel();
                                // The saved start location of this schedule goes first, at index 0
                                if(start){
                                    RouteMarkerModel startMarkerModel = new RouteMarkerModel();
                                    String startAddress = SaveSharedPreference.getLatLng(getContext());
                                    Map<String, String> latLngMap;
                                    latLngMap = new HashMap<String, String>();
                                    // start is cleared only when a saved string exists, so with
                                    // nothing saved every iteration tries again and no start
                                    // marker is added.
                                    if (startAddress != null) {
                                        if (startAddress.length() > 0) {
                                            Properties properties = new Properties();
                                            try {
                                                properties.load(new StringReader(startAddress.substring(1,
                                                        startAddress.length() - 1).replace(", ", "\n")));
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            for (Map.Entry<Object, Object> e : properties.entrySet()) {
                                                latLngMap.put((String) e.getKey(), (String) e.getValue());
                                            }

                                            // Expects this schedule to have an entry in the saved
                                            // map, which getLocationData wrote before the trip was
                                            // posted. The value splits at its first comma into
                                            // latitude, then longitude.
                                            String s_lngLat = latLngMap.get(pickUpClick[0]);
                                            String[] s_lngLatValue = s_lngLat.split(",", 2);
                                            startMarkerModel.setRouteMarkerLatitude(Double.parseDouble(s_lngLatValue[0]));
                                            startMarkerModel.setRouteMarkerLongitude(Double.parseDouble(s_lngLatValue[1]));
                                            startMarkerModel.setStudentName("Start");
                                            startMarkerModel.setRouteIndex(0);
                                            routeMarkerModelList.add(startMarkerModel);
                                        }
                                        start = false;
                                    }
                                }
                                Poi poi = pous.getPoi();
                                List<Double> coordinates = poi.getLocation().getCoordinates();
                                // Coordinates arrive longitude first, so element 1 is the
                                // latitude.
                                routeMarkerModel.setRouteMarkerLatitude(coordinates.get(1));
                                routeMarkerModel.setRouteMarkerLongitude(coordinates.get(0));
                                routeMarkerModel.setStudentName(poi.getPoiname());
                                // i counts from 1 in response order, which leaves 0 to the start
                                // marker.
                                routeMarkerModel.setRouteIndex(i);
                                routeMarkerModel.setStudent_id(poi.getEmpId());
                                routeMarkerModel.setParent_id(poi.getParentId());
                                // Tests the point's own route index from the server, not the local
                                // counter i.
                                if(poi.getRouteIndex() == 1){
                                    latLngDet = new LatLng(coordinates.get(1), coordinates.get(0));
                                }
                                routeMarkerModelList.add(routeMarkerModel);
                                i++;
                            }
                            ArrayList<Integer> s = TSPAlgorithm.tspMain(routeMarkerModelList,getContext());
                            for(int j=0;j<s.size();j++){
                                int pos = s.get(j);
                                RouteMarkerModel pois = routeMarkerModelList.get(pos-1);
                                shortestPathList.add(pois);
                            }
                            // Gson serialises each marker's fields into the routeIndex array,
                            // which is sent together with trip_id.
                            JsonArray routeSorced = gson.toJsonTree(shortestPathList).getAsJsonArray();
                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("trip_id",tripId);
                            jsonObject.add("routeIndex",routeSorced);
                            try {
                                sendSortedPoi(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d("size", String.valueOf(routeSorced));
                        } else {
                            // Reached when the response object has no keys.
                            Snackbar.make(snackView, "Unable to fetch Route Details", Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Snackbar.make(snackView, "Connection Error", Snackbar.LENGTH_SHORT).show();
            }
        });
        // Uses a 10 second timeout with one retry for the route request.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        // Builds this queue from the application context, unlike the other requests in this
        // dialog.
        Volley.newRequestQueue(c.getApplicationContext()).add(objectRequest);
    }

    /**
     * Converts the Gson object to org.json through its text, because Volley's JsonObjectRequest
     * takes a JSONObject. Success is reported only when the response has a status object that
     * itself contains an ok key; a missing status, or a status without ok, shows the not-updated
     * message.
     */
    public void sendSortedPoi(JsonObject jsonObject) throws JSONException {
        JSONObject jsonObject1 = new JSONObject(jsonObject.toString());
        RequestQueue requestQueue = Volley.newRequestQueue(c);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Config.UPDATE_POI_URL, jsonObject1,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(response.has("status")){
                            try {
                                if(response.getJSONObject("status").has("ok")){
                                    Snackbar.make(snackView, "Employee POI Details Updated", Snackbar.LENGTH_SHORT).show();
                                } else {
                                    Snackbar.make(snackView, "Employee POI Details not Updated", Snackbar.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Snackbar.make(snackView, "Employee POI Details not Updated", Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Snackbar.make(snackView, "Error while updating Poi", Snackbar.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", SaveSharedPreference.getToken(getContext()));
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
        requestQueue.add(jsonObjectRequest);
    }
}
