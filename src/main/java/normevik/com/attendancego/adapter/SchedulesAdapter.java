/*
 * Shows each school schedule as a list row with its name and local pickup and drop times, and
 * turns a tap on a row into a check of today's trips on the server. A tap first asks whether any
 * trip started today is running. If the running trip belongs to another schedule, the user is told
 * one is already running; otherwise a second query fetches today's trip for the tapped schedule.
 * That trip's pickup and drop states then decide the next step: a start dialog, the drop dialog,
 * the RFID fragment with GPS tracking, or a message. The arrays and query object stored in fields
 * are reused by every row and every tap, so each tap overwrites what the previous one left.
 */
package normevik.com.attendancego.adapter;

import normevik.com.attendancego.Connectivity;
import normevik.com.attendancego.CustomDialogClass;
import normevik.com.attendancego.DropCustomDialogClass;
import normevik.com.attendancego.GpsLocationService;
import normevik.com.attendancego.R;
import normevik.com.attendancego.RFIDFragment;
import normevik.com.attendancego.SaveSharedPreference;
import normevik.com.attendancego.SplashScreen;
import normevik.com.attendancego.config.Config;
import normevik.com.attendancego.pojo.ScheduleMasterNew;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binding a row only sets its text and its click handler; all network work starts from the click.
 */
public class SchedulesAdapter extends RecyclerView.Adapter<SchedulesAdapter.SchedulesHolder> {

    /**
     * Backing list read by position; its size is the row count.
     */
    List<ScheduleMasterNew> scheduleMasterList;
    Context context;
    public FragmentManager fragmentManager;
    /**
     * Drop-trip arguments for the RFID fragment; only slots 0 to 6 are written, so later slots
     * stay null.
     */
    String[] dropArray= new String[20];
    /**
     * Pickup-trip arguments for the RFID fragment; only slots 0 to 5 are written.
     */
    String[] pickupArray= new String[20];
    String[] pickUpClick=new String[10];
    /**
     * Auth header value, refreshed from saved preferences on every bind and read later when
     * requests send their headers.
     */
    String token=null;
    /**
     * Query for today's trip of the tapped schedule; each tap replaces its _find key, and
     * getStatusOfTrip sends it.
     */
    JSONObject jsonReqTripStatus = new JSONObject();
    String[] StudentOnDeAbs = new String[3];
    /**
     * dateISO holds the UTC time of the latest bind of any row, not of the tapped row.
     */
    String scheduleId1, dateISO;
    /**
     * One progress dialog, shown by isTripRunning and hidden by whichever response or error ends
     * the chain.
     */
    ProgressDialog pd;
    /**
     * Root content view of the host activity, used as the anchor for every Snackbar here.
     */
    View view;



    public SchedulesAdapter(List<ScheduleMasterNew> scheduleMasterList, Context context,FragmentManager fragmentManager) {
        this.scheduleMasterList = scheduleMasterList;
        this.context = context;
        this.fragmentManager=fragmentManager;
        // The context is cast to Activity, so passing any other kind of Context throws
        // ClassCastException here.
        this.view =((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
        pd= new ProgressDialog(context);


    }



    @Override
    public SchedulesHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.schedules_list_view,viewGroup,false);
        return new SchedulesHolder(view);

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static LocalDateTime dateToLocalDateTime(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onBindViewHolder(SchedulesHolder holder, int position) {
        // Read per bind so later requests carry the token saved most recently.
        token=SaveSharedPreference.getToken(context);

        final ScheduleMasterNew scheduleMaster = scheduleMasterList.get(position);

        holder.schedule_name.setText(scheduleMaster.getScheduleName());

        // Java resolves a zone ID it does not recognise to GMT, so this format writes and parses
        // times as UTC.
        TimeZone tzISO = TimeZone.getTimeZone("ISO");
        // The trailing Z is a literal, so parsing expects exactly this shape including
        // milliseconds.
        DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        isoFormat.setTimeZone(tzISO);
        // Stamped at bind time and reused later by the click handler and by isTripRunning as the
        // day marker.
        dateISO=isoFormat.format(new Date());

        String dateString1 = scheduleMaster.getPickup();
        String dateString2 = scheduleMaster.getDrop();


        Date d1 = null;
        Date d2 = null;

        // Both strings parse in one try block, so a bad pickup value also leaves d2 null and both
        // times show blank.
        try {
            d1 = isoFormat.parse(dateString1);
            d2 = isoFormat.parse(dateString2);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Formats in the device's zone, so a pickup stored as 06:30 UTC shows as 8:30 AM on a
        // device at UTC+2.
        DateFormat df=new SimpleDateFormat("h:mm a");
        String time = d1 == null ? "" : df.format(d1);
        String time2= d2 == null ? "" : df.format(d2);
        holder.pickup_time.setText(time);
        holder.drop_time.setText(time2);

        holder.schedule_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Builds a filter of trips created on or after the day start of dateISO whose
                    // ScheduleSchool matches this schedule's id.
                    JSONObject json = new JSONObject();
                    JSONObject json2 = new JSONObject();
                    JSONObject json3 = new JSONObject();
                    json3.put("_eval","dayStart");
                    json3.put("value",dateISO);

                    json2.put("$gte",json3);
                    JSONObject json4 = new JSONObject();
                    json4.put("_eval","Id");
                    json4.put("value",scheduleMaster.getId());

                    json.put("createdAt",json2);
                    json.put("ScheduleSchool",json4);
                    // Stored in the shared field, then handed on through isTripRunning to
                    // getStatusOfTrip.
                    jsonReqTripStatus.put("_find",json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }



                // Offline taps stop here without showing the progress dialog.
                if (Connectivity.isConnected(context)) {
                    isTripRunning(jsonReqTripStatus,scheduleMaster);;
                }
                else{
                    Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }


            }
        });
    }

    /**
     * Sends the running-trip query, then calls getStatusOfTrip unless a running trip belongs to a
     * different schedule.
     */
    public void isTripRunning(final JSONObject jsonReqTripStatus, final ScheduleMasterNew scheduleMaster){

        pd.setMessage("Wait. . .");
        pd.show();

        // Query for any trip created today whose pickup or drop is currently running
        JSONObject json1 = new JSONObject();
        JSONObject json2 = new JSONObject();
        JSONObject requestBody = new JSONObject();
        try{
            json1.put("_eval","dayStart");
            json1.put("value",dateISO);
            JSONObject json3 = new JSONObject();
            json3.put("$gte",json1);

            JSONObject json4 = new JSONObject();
            json4.put("drop","START");

            JSONObject json5 = new JSONObject();
            json5.put("pickup","START");

            // The $or array matches a trip whose drop is START or whose pickup is START.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(0,json4);
            jsonArray.put(1,json5);

            json2.put("createdAt",json3);
            json2.put("$or",jsonArray);
            requestBody.put("_find",json2);

        }catch (JSONException e){
            e.printStackTrace();
        }

        RequestQueue queue = Volley.newRequestQueue(context);
        // Posts a JSON object body but expects a JSON array back, through CustomJsonArrayRequest.
        CustomJsonArrayRequest jsonObjectRequest = new CustomJsonArrayRequest(Request.Method.POST, Config.CHECK_STATUS_URL, requestBody ,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {

                        // An empty array means no trip is running today, so the tapped schedule
                        // may go ahead.
                        if (response.length() > 0) {

                            try {

                                // Only the first running trip is compared; any further ones are
                                // ignored.
                                JSONObject jsonObject = (JSONObject) response.get(0);

                                scheduleId1=jsonObject.getString("ScheduleSchool");

                                // The same schedule's own running trip is not a conflict, so its
                                // status is fetched to resume it.
                                if (scheduleId1.equalsIgnoreCase(scheduleMaster.getId())){

                                    getStatusOfTrip(jsonReqTripStatus,scheduleMaster);
                                }
                                else{
                                    pd.hide();
                                    Snackbar.make(view,"One Trip Already Running",Snackbar.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else{

                            getStatusOfTrip(jsonReqTripStatus,scheduleMaster);

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hide();
                // A body that is not a JSON array reaches here as ParseError; it is handled as a
                // session problem, so saved preferences are cleared and the splash screen opens.
                if (error instanceof com.android.volley.ParseError) {

                    SaveSharedPreference.clearEditor(context);
                    Toast.makeText(context, "Please validate user for securiry!", Toast.LENGTH_SHORT).show();
                    Intent i1 = new Intent(context, SplashScreen.class);
                    // NEW_TASK is required because the adapter's context starts the activity;
                    // CLEAR_TOP drops the screens above the splash screen.
                    i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    i1.putExtra("logout",100);
                    context.startActivity(i1);
                }
                else{
                    Toast.makeText(context ,error.toString(),Toast.LENGTH_SHORT).show();

                }
            }
        })

        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                // Sends the token captured at the last bind.
                params.put("Authorization",token);
                return params;
            }
        };
        // Timeout of 5000 ms per attempt, with Volley's default retry count and backoff.
        jsonObjectRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                5000,
                com.android.volley.DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        queue.add(jsonObjectRequest);
    }

    @Override
    public int getItemCount() {
        return scheduleMasterList.size();
    }

    /**
     * Caches the row's text views and its clickable layout.
     */
    public class SchedulesHolder extends RecyclerView.ViewHolder {

        TextView schedule_name,pickup_time,drop_time;
        LinearLayout schedule_layout;

        public SchedulesHolder(View view) {
            super(view);
            schedule_name= (TextView)view.findViewById(R.id.schedule_name);
            pickup_time=(TextView)view.findViewById(R.id.pick_up_time);
            drop_time=(TextView)view.findViewById(R.id.drop_time);
            schedule_layout=(LinearLayout)view.findViewById((R.id.schedule_layout));
        }
    }

    /**
     * Returns NA without READ_PHONE_STATE; otherwise returns whatever the telephony service
     * reports, which is sent with a drop start.
     */
    public String getImeiNumber(){

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = "NA";
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED){
            return deviceId;
        }else{
            deviceId = telephonyManager.getDeviceId();
        }

        return deviceId;
    }

    /**
     * Fetches today's trip for the schedule and branches on its state: no trip opens the start
     * dialog; a finished or canceled pickup leads to the drop flow or a message; a running pickup
     * reopens the RFID fragment.
     */
    private void getStatusOfTrip(JSONObject jsonObject, final ScheduleMasterNew scheduleMaster) {
        RequestQueue queue = Volley.newRequestQueue(context);
        CustomJsonArrayRequest jsonObjectRequest = new CustomJsonArrayRequest(Request.Method.POST, Config.CHECK_STATUS_URL, jsonObject ,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response1) {

                        // The dialog is hidden before any branch, so every outcome leaves it
                        // closed.
                        pd.hide();

                        // No trip exists yet today for this schedule, so the pickup start dialog
                        // is shown with its details.
                        if (response1.length() == 0 || response1 == null) {

                            pickUpClick[0] =scheduleMaster.getId();
                            // Only slots 0 and 3 to 6 are filled; slots 1 and 2 stay null, and
                            // the array is shared across clicks, so values from an earlier
                            // schedule persist until overwritten.
                            pickUpClick[3] = String.valueOf(scheduleMaster.getTotalStudents());
                            pickUpClick[4] = String.valueOf(scheduleMaster.getSchoolVehicles());
                            pickUpClick[5] = String.valueOf(scheduleMaster.getScheduleName());
                            pickUpClick[6] = String.valueOf(scheduleMaster.getTrackRoute().getId());

                            // The dialog gets the shared array itself.
                            CustomDialogClass customDialogClass = new CustomDialogClass(context, pickUpClick, fragmentManager);
                            customDialogClass.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            customDialogClass.show();
                        }

                        else {

                            try {
                                // Only the first matching trip is examined.
                                JSONObject object = (JSONObject) response1.get(0);

                                if (object.has("drop")){
                                    String initialDrop = object.getString("drop");
                                    // Reading pickup throws if that key is missing, and the catch
                                    // below then skips both branches.
                                    String pickup = object.getString("pickup");

                                    // The drop flow opens only once the pickup is over, whether it
                                    // ended or was canceled.
                                    if (pickup.equalsIgnoreCase("END") || pickup.equalsIgnoreCase("CANCELED")) {

                                    // Covers a drop not started yet, read as null or as the text
                                    // null, and a drop already running.
                                    if (initialDrop == null || initialDrop == "null" || initialDrop.equalsIgnoreCase("START")) {

                                        JSONObject object1 =new JSONObject();
                                        boolean canceld =false;
                                        if (pickup.equalsIgnoreCase("CANCELED")){
                                            canceld = true;
                                        }

                                        // A drop not started yet needs an edit body that sets drop
                                        // to START for this trip _id, together with the device id.
                                        if (initialDrop==null || initialDrop=="null") {
                                            try {
                                                object1.put("_id",object.getString("_id"));
                                                object1.put("drop","START");
                                                object1.put("imei",getImeiNumber());
                                            }catch (JSONException e){e.printStackTrace();}}

                                        // Slot 2 OUT marks the drop direction, and slot 4 tells
                                        // the fragment whether the pickup was canceled.
                                        dropArray[0] = scheduleMaster.getId();
                                        dropArray[1] = object.getString("_id");
                                        dropArray[2] = "OUT";
                                        dropArray[3] = String.valueOf(scheduleMaster.getTotalStudents());
                                        dropArray[4] = String.valueOf(canceld);
                                        dropArray[5] = String.valueOf(scheduleMaster.getSchoolVehicles());
                                        dropArray[6] = String.valueOf(scheduleMaster.getScheduleName());
                                        // The fragment is built in both cases: started directly,
                                        // or handed to the drop dialog to open later.
                                        RFIDFragment rfidFragment = new RFIDFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putStringArray("dropStarted", dropArray);
                                        rfidFragment.setArguments(bundle);

                                        // A drop already running resumes at once, with GPS
                                        // tracking restarted.
                                        if (initialDrop.equalsIgnoreCase("START")) {

                                            context.startService(new Intent(context, GpsLocationService.class));
                                            FragmentTransaction ft = fragmentManager.beginTransaction();
                                            ft.replace(R.id.frame_container, rfidFragment);
                                            // Back stack entry lets Back return to the schedule
                                            // list.
                                            ft.addToBackStack("scheduleFragment");
                                            ft.commit();

                                        } else {

                                            // The drop dialog receives the edit body and the
                                            // fragment, and decides when the drop starts.
                                            DropCustomDialogClass customDialogClass = new DropCustomDialogClass(context, rfidFragment, fragmentManager, object1);
                                            customDialogClass.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                            customDialogClass.show();
                                        }

                                    }

                                        // These messages run whenever pickup is END or CANCELED,
                                        // independent of the branch above.
                                        if (initialDrop.equalsIgnoreCase("END")) {
                                            Snackbar.make(view, "Trip Already Completed", Snackbar.LENGTH_SHORT).show();
                                        }

                                        if (initialDrop.equalsIgnoreCase("CANCELED")) {
                                            Snackbar.make(view, "Trip is Canceled", Snackbar.LENGTH_SHORT).show();
                                        }

                                        }
                                }

                                // Checked separately from the drop branch; only a running pickup
                                // acts here.
                                if (object.has("pickup")){

                                    String pickupStart = object.getString("pickup");

                                    if (pickupStart.equalsIgnoreCase("START")){

                                        pickupArray[0]=scheduleMaster.getId();
                                        pickupArray[1]=object.getString("_id");
                                        // Slot 2 IN marks the pickup direction, which the fragment
                                        // reads from the pickupStarted key.
                                        pickupArray[2]="IN";
                                        pickupArray[3]=String.valueOf(scheduleMaster.getTotalStudents());
                                        pickupArray[4] = String.valueOf(scheduleMaster.getSchoolVehicles());
                                        pickupArray[5] = String.valueOf(scheduleMaster.getScheduleName());
                                        context.startService(new Intent(context, GpsLocationService.class));

                                        RFIDFragment rfidFragment = new RFIDFragment();

                                        Bundle bundle = new Bundle();
                                        bundle.putStringArray("pickupStarted",pickupArray);
                                        rfidFragment.setArguments(bundle);
                                        FragmentTransaction ft = fragmentManager.beginTransaction();
                                        ft.replace(R.id.frame_container,rfidFragment);
                                        // Unlike the drop path, no back stack entry is added.
                                        ft.commit();
                                    }
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures here show only a generic message.
                pd.hide();
                Snackbar.make(view,"Error!",Snackbar.LENGTH_SHORT).show();
            }
        })

        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Authorization",token);
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                5000,
                com.android.volley.DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(jsonObjectRequest);
    }

    /**
     * Posts an edit to the trip service and reports through a Snackbar whether the drop started.
     */
    private void changeStatus(JSONObject jsonObject3) {

        RequestQueue jsonQueue = Volley.newRequestQueue(context);
        JsonObjectRequest jsonObjectRequest3 = new JsonObjectRequest(Request.Method.POST, Config.EDIT_TRIP_URL, jsonObject3, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                if (response.length()!=0 || response!=null){
                    // The service signals success with ok equal to 1; any other value reports that
                    // the drop did not start.
                    if (response.has("ok")){
                        try {
                            if (response.getInt("ok")==1)
                                Snackbar.make(view,"Drop Started",Snackbar.LENGTH_SHORT).show();
                            else
                                Snackbar.make(view,"Drop Not Started",Snackbar.LENGTH_SHORT).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                        Snackbar.make(view,"Error: Can't change status?",Snackbar.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Snackbar.make(view,"Error!",Snackbar.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                // Reads the token fresh instead of using the field set at bind time.
                params.put("Authorization",SaveSharedPreference.getToken(context));
                return params;
            }
        };

        jsonObjectRequest3.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                5000,
                com.android.volley.DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        jsonQueue.add(jsonObjectRequest3);

    }

    /**
     * Volley request that sends a JSON object and parses the reply as a JSON array.
     */
    public class CustomJsonArrayRequest extends JsonRequest<JSONArray> {

        public CustomJsonArrayRequest(int method, String url, JSONObject requestBody, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
            // A null body sends no content.
            super(method, url, requestBody == null ? null : requestBody.toString(), listener, errorListener);
        }

        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                return Response.success(new JSONArray(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                // Bad encoding or non-array JSON both become ParseError, the case isTripRunning
                // treats as a session problem.
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    }
}
