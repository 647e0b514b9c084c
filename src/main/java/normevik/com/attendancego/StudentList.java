/*
 * Shows the student list for one trip and lets the user end or cancel that trip. Trip data arrives
 * as string arrays in the fragment arguments. onViewCreated picks the active array, fills the trip
 * fields, builds the query in finalJson and calls studentList, which posts it and hands the
 * returned students to StudentListAdapter. The header buttons open PickUpCompleteDialog or
 * CancelCustomDialogClass with a JSON body built from the same trip fields, and the back button
 * returns to RFIDFragment with the original arrays. changeStatus posts a trip update; on success
 * it speaks the status text, returns to TripSchedules and stops GpsLocationService.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.adapter.StudentListAdapter;
import normevik.com.attendancego.config.Config;
import normevik.com.attendancego.pojo.studentlist.StudentListPojo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentList extends Fragment{

    String token;
    RecyclerView rv;
    GridLayoutManager layoutManager;

    /**
     * Copied from the active argument array: slot 0, slot 1, and slot 4 for pickup or slot 5 for
     * drop.
     */
    String scheduleId,tripId,schoolVehicles;

    StudentListAdapter studentListAdapter;

    StudentListPojo[] studentListPojoArr;
    List<StudentListPojo> studentListPojoList;

    /**
     * Parsed from slot 3 of the active array and passed to the adapter as text in
     * studentArrBoarding[4].
     */
    int totalStudents;

    /**
     * All three argument arrays share one layout: 0 schedule id, 1 trip id, 2 attendance type, 3
     * student count, 4 vehicles. The drop array differs: slot 4 holds a flag and slot 5 holds the
     * vehicles.
     */
    String[] dropArray;
    String[] pickupArray;
    String[] pickUpClick;

    /**
     * studentList writes only slots 0 to 5, before the adapter receives the array.
     */
    String[] studentArrBoarding = new String[10];

    ImageView backToSchedudeule;

    LinearLayout tripStatusAtRfid;

    /**
     * tripStatus is set to "pickup" or "drop" and selects both the end-trip body and the cancel
     * key.
     */
    String tripStatus,attendanceType;

    /**
     * Fixed once in onViewCreated, so the cancel body sends this moment and not the time of the
     * click.
     */
    String dateISO;

    /**
     * Query body for the student list. It is filled in onViewCreated and read by studentList, so
     * it must be built before that call.
     */
    JSONObject finalJson = new JSONObject();

    View snackView;

    ProgressDialog pd;
    TextToSpeech speechTripCompleted;
    /**
     * Spoken by changeStatus on success and passed to PickUpCompleteDialog; it matches the label
     * set on tripstatusName.
     */
    String tripStatusSpeechString;

    TextView tripstatusName;
    ImageView cancleTrip;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){

        // The engine initialises asynchronously. The UK locale is applied only if onInit reports
        // something other than ERROR; otherwise the engine default stays.
        speechTripCompleted = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

                if(status != TextToSpeech.ERROR) {

                    speechTripCompleted.setLanguage(Locale.UK);


                }
            }
        });


        // getArguments() must not be null here. Any of the three arrays may be absent, and
        // onViewCreated guards each one with a null check.
        dropArray = getArguments().getStringArray("dropStarted");
        pickupArray = getArguments().getStringArray("pickupStarted");
        pickUpClick = getArguments().getStringArray("pickUpClick");

        return inflater.inflate(R.layout.fragment_student_list,container,false);

    }


    @Override
    public void onViewCreated(View view,Bundle savedInstanceState){

        // Snackbars are anchored to the activity's content view rather than to this fragment's
        // layout.
        snackView = getActivity().findViewById(android.R.id.content);


        pd = new ProgressDialog(getContext());



       // TimeZone.getTimeZone returns GMT for an ID it does not recognise. The 'Z' in the pattern
       // is literal text, so the clock fields come from the zone set on df. Example: a time of
       // 10:15:30.250 in that zone ends the string with T10:15:30.250Z.
       TimeZone tz = TimeZone.getTimeZone("ISO");
       DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
       df.setTimeZone(tz);
       dateISO = df.format(new Date());


        tripStatusAtRfid = (LinearLayout) getView().findViewById(R.id.trip_status_btn);
        tripstatusName = (TextView) getView().findViewById(R.id.trip_status_name);
        cancleTrip = (ImageView) getView().findViewById(R.id.cancel_trip);



        backToSchedudeule = (ImageView) getView().findViewById(R.id.back_to_schedudeule);

        // Collects every non-null argument array so the back button can hand the same state to
        // RFIDFragment.
        final Bundle b = new Bundle();

        // The three checks run in order, and each match overwrites the trip fields, so pickUpClick
        // wins over dropArray, which wins over pickupArray. An array whose slot 0 is null is still
        // forwarded in b but sets nothing.
        if(pickupArray != null){

            b.putStringArray("pickupStarted",pickupArray);
            if(pickupArray[0] != null){
                tripStatus = "pickup";

                scheduleId = pickupArray[0];
                tripId = pickupArray[1];
                attendanceType = pickupArray[2];
                // new Integer throws NumberFormatException if slot 3 is not a decimal integer.
                totalStudents = new Integer(pickupArray[3]);
                schoolVehicles = pickupArray[4];

                tripstatusName.setText("Pick-up Completed");
                tripStatusSpeechString = "Pick-up Completed";


            }
        }
        if(dropArray != null){

            b.putStringArray("dropStarted", dropArray);

            if(dropArray[0] != null){

                tripStatus = "drop";

                scheduleId = dropArray[0];
                tripId = dropArray[1];
                attendanceType = dropArray[2];
                totalStudents = new Integer(dropArray[3]);
                // Vehicles sit at slot 5 here because slot 4 holds the flag read by the end-trip
                // button.
                schoolVehicles = dropArray[5];

                tripstatusName.setText("End Trip");
                tripStatusSpeechString = "End Trip";


            }
        }
        if(pickUpClick != null){

            b.putStringArray("pickUpClick", pickUpClick);

            if(pickUpClick[0] != null){

                tripStatus = "pickup";

                scheduleId = pickUpClick[0];
                tripId = pickUpClick[1];
                attendanceType = pickUpClick[2];
                totalStudents = new Integer(pickUpClick[3]);
                schoolVehicles = pickUpClick[4];

                tripstatusName.setText("Pick-up Completed");
                tripStatusSpeechString = "Pick-up Completed";

            }
        }


        // Replaces the container without adding to the back stack.
        backToSchedudeule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RFIDFragment rfidFragment = new RFIDFragment();
                rfidFragment.setArguments(b);

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_container,rfidFragment);
                fragmentTransaction.commit();

            }
        });


        tripStatusAtRfid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // Calls equalsIgnoreCase on tripStatus, so this relies on one of the three
                // argument branches having set it.
                if(tripStatus.equalsIgnoreCase("pickup")) {

                    JSONObject temp = new JSONObject();

                    try {
                        temp.put("_id",tripId);
                        // org.json's put removes the key when the value is null, so this body
                        // carries no "drop" entry, only _id, pickup "END" and imei.
                        temp.put("drop",null);
                        temp.put("pickup","END");
                        temp.put("imei",getImeiNumber());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The dialog receives the body and the speech text, and sending the update is
                    // left to it.
                    PickUpCompleteDialog cdd = new PickUpCompleteDialog(getContext(), temp,tripStatusSpeechString,getActivity().getSupportFragmentManager(),getActivity());
                    cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    cdd.show();

                }
                else{

                    JSONObject temp = new JSONObject();

                    try {
                        temp.put("_id",tripId);
                        temp.put("drop","END");

                        // Slot 4 of the drop array decides the pickup state sent with the drop
                        // end: "true" in any letter case gives CANCELED, anything else gives END.
                        // This branch runs only for tripStatus "drop", which is set only when
                        // dropArray is present with a non-null slot 0.
                        if(dropArray[4].equalsIgnoreCase("true")) {

                            temp.put("pickup", "CANCELED");
                        }
                        else{
                            temp.put("pickup", "END");
                        }
                        temp.put("imei",getImeiNumber());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    PickUpCompleteDialog cdd = new PickUpCompleteDialog(getContext(), temp,tripStatusSpeechString,getActivity().getSupportFragmentManager(),getActivity());
                    cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    cdd.show();

                }

            }
        });

        cancleTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cancleTripBtn();
            }
        });





        // This saved token is sent unchanged in the Authorization header of the list request.
        token = SaveSharedPreference.getToken(getContext());

        rv = (RecyclerView) getView().findViewById(R.id.student_list_recycle);

        // A one-column grid, which lays out as a vertical list.
        layoutManager = new GridLayoutManager(getContext(),1);

        rv.setLayoutManager(layoutManager);

        try
        {
            JSONObject finalJsononlyfind =  new JSONObject();

            JSONObject scheduleFind =  new JSONObject();
            JSONObject schoolTrip =  new JSONObject();
            JSONObject ScheduleSchool =  new JSONObject();

            JSONObject agrJson = new JSONObject();

            // Each reference is an "_eval"/"value" pair. Trip id and schedule id must already be
            // set by the argument branches above.
            schoolTrip.put("_eval","Id");
            schoolTrip.put("value",tripId);

            ScheduleSchool.put("_eval","Id");
            ScheduleSchool.put("value",scheduleId);

            agrJson.put("schoolTrip", schoolTrip);
            agrJson.put("ScheduleSchool", ScheduleSchool);
            agrJson.put("statusType", attendanceType);

            scheduleFind.put("_eval", "Id");
            scheduleFind.put("value", scheduleId);


            finalJsononlyfind.put("scheduledTrips", scheduleFind);
            finalJsononlyfind.put("status", true);


            finalJson.put("agr",agrJson);
            finalJson.put("_find",finalJsononlyfind);
            finalJson.put("class", "className");
            finalJson.put("parent", "first_name last_name email phone");


            // Maps the field path "name.fname" to 1. The finished body is logged under
            // "SortedJson" before any request is made.
            JSONObject sort = new JSONObject();
            sort.put("name.fname", 1);
            finalJson.put("_sort", sort);



            Log.d("SortedJson", finalJson.toString());



        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Called last because it reads finalJson and the trip fields set above.
        studentList();

    }


    /**
     * Returns "NA" without READ_PHONE_STATE. Otherwise it returns whatever getDeviceId gives,
     * which can be null on devices without telephony.
     */
    public String getImeiNumber(){

        String imei;
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Without READ_PHONE_STATE the IMEI can't be read

            imei = "NA";
        }
        else                 imei = telephonyManager.getDeviceId();

        return imei;

    }



    /**
     * Posts finalJson to the list URL and fills the RecyclerView from the JSON array reply. Each
     * call creates its own RequestQueue and stops it once the request finishes.
     */
    private void studentList(){

        // The dialog is hidden again in both the success and the error listener.
        pd.setMessage("Loading Employees List. . .");
        pd.show();

        // Snapshot of the trip fields for the adapter: 0 status, 1 schedule id, 2 trip id, 3
        // attendance type, 4 student count as text, 5 vehicles.
        studentArrBoarding[0] = tripStatus;
        studentArrBoarding[1] = scheduleId;
        studentArrBoarding[2] = tripId;
        studentArrBoarding[3] = attendanceType;
        studentArrBoarding[4] = String.valueOf(totalStudents);
        studentArrBoarding[5] = schoolVehicles;

        RequestQueue queue = Volley.newRequestQueue(getContext());

        CustomJsonArrayRequestList jsonObjReq = new CustomJsonArrayRequestList(Request.Method.POST,
                Config.STUDENT_LIST_URL, finalJson,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        pd.hide();

                        if(response.length() != 0 && response != null){

                            Gson gson = new GsonBuilder().create();

                            // Gson maps each array element onto a StudentListPojo; fields missing
                            // from the reply keep their default values.
                            studentListPojoArr = gson.fromJson(response.toString(),StudentListPojo[].class);

                            // Arrays.asList returns a fixed-size list, so it is copied into a
                            // resizable ArrayList.
                            studentListPojoList = new ArrayList<StudentListPojo>(Arrays.asList(studentListPojoArr));


                            studentListPojoList.size();

                            // Besides the list, the adapter receives the boarding snapshot, the
                            // fragment manager and all three raw argument arrays.
                            studentListAdapter = new StudentListAdapter(studentListPojoList,getContext(),studentArrBoarding,getActivity().getSupportFragmentManager(),pickUpClick,pickupArray,dropArray);
                            rv.setAdapter(studentListAdapter);

                            }
                        else{

                            // An empty reply shows a completion message instead of a list. The
                            // wording depends on whether the trip is a pickup or a drop.
                            if(tripStatus.equalsIgnoreCase("pickup")){

                                Snackbar.make(snackView, "All Employees On-Boarded", Snackbar.LENGTH_SHORT).show();

                            }
                            else{

                                Snackbar.make(snackView, "All Employees De-Boarded", Snackbar.LENGTH_SHORT).show();
                            }







                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        pd.hide();

                        Snackbar.make(snackView, "Error!", Snackbar.LENGTH_SHORT).show();
                    }
                })
        {

            // Called by Volley for the request, so every attempt, retries included, carries these
            // headers.
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type","application/json");
                headers.put("Authorization",token);
                return headers;
            }
        };


        // Sets a 5000 ms initial timeout and keeps Volley's default retry count and backoff
        // multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Stopping the queue once its only request completes, whether it succeeds or fails, ends
        // the queue's dispatcher threads.
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                queue.stop();
            }
        });
        queue.add(jsonObjReq);


    }




    /**
     * Builds the cancel body and leaves confirmation and sending to CancelCustomDialogClass.
     * Example for a pickup trip: {_id: tripId, ScheduleSchool: scheduleId, pickup: "CANCELED",
     * endTime: dateISO}.
     */
    private void cancleTripBtn(){

        JSONObject cancel = new JSONObject();


        try {

            cancel.put("_id",tripId);

            cancel.put("ScheduleSchool",scheduleId);

            // Exactly one status key is set when tripStatus is "pickup" or "drop"; any other value
            // sends neither key.
            if(tripStatus.equalsIgnoreCase("pickup")) {

                cancel.put("pickup","CANCELED");

            }

            if(tripStatus.equalsIgnoreCase("drop")) {

                cancel.put("drop","CANCELED");

            }

            // dateISO was captured when the view was created, not at this click.
            cancel.put("endTime",dateISO);


        } catch (JSONException e) {
            e.printStackTrace();
        }


        CancelCustomDialogClass cdd = new CancelCustomDialogClass(getContext(), cancel,getActivity().getSupportFragmentManager(),getActivity());
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        cdd.show();


    }

    /**
     * Posts a trip update to the edit URL. A reply with "ok" equal to 1 triggers speech, a
     * Snackbar, a switch to TripSchedules and a stop of GpsLocationService. Any other "ok" value
     * does nothing visible, and a reply without "ok" shows an error Snackbar.
     */
    private void changeStatus(JSONObject jsonObject){

        RequestQueue queue = Volley.newRequestQueue(getContext());

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                Config.EDIT_TRIP_URL,jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {


                        if(response.length() != 0 || response != null){

                            if(response.has("ok")){


                                try {
                                    if (response.getInt("ok") == 1) {


                                        // QUEUE_FLUSH drops any speech still queued so the status
                                        // is heard at once.
                                        speechTripCompleted.speak(tripStatusSpeechString,TextToSpeech.QUEUE_FLUSH, null);


                                        Snackbar.make(snackView, "Trip status changed", Snackbar.LENGTH_SHORT).show();




                                        // The fragment is replaced first, and then the location
                                        // service is stopped through the activity.
                                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                        fragmentTransaction.replace(R.id.frame_container,new TripSchedules());
                                        fragmentTransaction.commit();
                                        getActivity().stopService(new Intent(getActivity(), GpsLocationService.class));

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                            else{
                                Snackbar.make(snackView, "Error while changing status", Snackbar.LENGTH_SHORT).show();
                            }

                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Snackbar.make(snackView, "Error!", Snackbar.LENGTH_SHORT).show();

                    }
                })
        {

            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type","application/json");
                // Unlike studentList, the token is read from preferences at send time.
                headers.put("Authorization", SaveSharedPreference.getToken(getContext()));
                return headers;
            }
        };


        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                queue.stop();
            }
        });
        queue.add(jsonObjReq);

    }




    /**
     * Sends a JSONObject body as JsonRequest does, but parses the reply as a JSONArray.
     */
    public static class CustomJsonArrayRequestList extends JsonRequest<JSONArray> {

        public CustomJsonArrayRequestList(int method, String url, JSONObject jsonRequest,
                                          Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
            // A null request object sends no body.
            super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
        }

        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the Content-Type header and falls back to UTF-8. Any
                // decoding or JSON failure becomes a ParseError, delivered to the error listener.
                String jsonString = new String(response.data,HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                return Response.success(new JSONArray(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    }



}
