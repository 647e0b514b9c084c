/*
 * A fragment that lists the logged-in user's schedules, each with today's trip status.
 * onViewCreated builds the schedule URL from the user id in the stored user-details JSON and calls
 * scheduleList, which GETs the schedules; a non-empty reply leads to tripStatusList, which POSTs a
 * filtered query for trips and hands the result to createScheduleWithTripStatus. That last step
 * copies each matching trip's pickup status, drop status and id onto its schedule, removes
 * finished schedules, collects running schedule ids and installs a new adapter. Swipe-to-refresh
 * reruns the whole chain, and the progress dialog shown at the start is hidden by whichever step
 * ends it.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.adapter.ScheduleWithStatusAdapter;
import normevik.com.attendancego.config.Config;
import normevik.com.attendancego.pojo.UserMaster;
import normevik.com.attendancego.pojo.tripstatuspojo.ScheduleMasterWithStatus;
import normevik.com.attendancego.pojo.tripstatuspojo.TripStatusPojo;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleListWithStatus extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Gson-parsed replies: the schedule and trip arrays, and the modifiable lists copied from them
     * that the merge works on.
     */
    ScheduleMasterWithStatus[] scheduleMastersArr;
    List<ScheduleMasterWithStatus> scheduleMastersList;
    TripStatusPojo[] tripStatusPojoArr;
    List<TripStatusPojo> tripStatusPojoList;


    /**
     * Created once with the fragment and only ever added to, so across refreshes it keeps the
     * finished schedules from every earlier load; removeAll matches them by equals.
     */
    List<ScheduleMasterWithStatus> removeScheduleMastersList = new ArrayList<>();
    /**
     * Refilled on every load; a schedule id appears once per leg at "Start".
     */
    List<String> tripRunningIds = new ArrayList<>();


    /**
     * Config.SCHEDULE_URL with the user id appended, set in onViewCreated before any request uses
     * it.
     */
    String SCHEDULE_URL;

    RecyclerView rv;
    ScheduleWithStatusAdapter scheduleWithStatusAdapter;
    View view;
    GridLayoutManager layoutManager;
    ProgressDialog pd;
    TextView noDataTv;
    ProgressBar progressBar;
    View snackView;
    SwipeRefreshLayout swipeLayout;
    /**
     * Raw "data" array from the latest trip-status reply.
     */
    JSONArray jsonTripStatusData = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

            view = inflater.inflate(R.layout.fragment_schedule_list_with_status, container, false);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Pulling down calls onRefresh on this fragment, which reloads through scheduleList.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.logoorange,
                R.color.logoblue,
                R.color.logogreen);
        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {


        // Must exist before scheduleList runs, because scheduleList shows it and every callback
        // hides it.
        pd = new ProgressDialog(getContext());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Home");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);

        snackView = getActivity().findViewById(android.R.id.content);

        String schedulerJsonStr = SaveSharedPreference.getUserDataSession(getContext());
        Gson gson = new GsonBuilder().create();
        // Precondition: user details must hold a UserMaster JSON. For an empty string Gson returns
        // null, and the next line would then throw.
        UserMaster userMaster = gson.fromJson(schedulerJsonStr, UserMaster.class);
        SCHEDULE_URL = Config.SCHEDULE_URL + userMaster.getId();

        progressBar = (ProgressBar) getView().findViewById(R.id.schedule_progress_bar_status);
        rv = (RecyclerView) getView().findViewById(R.id.schedule_with_status_rc);
        noDataTv = (TextView) getView().findViewById(R.id.no_data);
        // A grid with one column, so the schedules form a single vertical list.
        layoutManager = new GridLayoutManager(getContext(), 1);
        rv.setLayoutManager(layoutManager);


        // Runs after rv, the progress bar and the refresh layout are bound, because the callbacks
        // use them.
        scheduleList();

        Snackbar.make(view, "Reached...!!!", Snackbar.LENGTH_SHORT).show();


    }


    /**
     * Also called on swipe refresh; the dialog is hidden by createScheduleWithTripStatus, the
     * no-schedules branch and either request's error.
     */
    private void scheduleList() {
        pd.setMessage("Loading Schedules. . .");
        pd.show();

        final JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, SCHEDULE_URL, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The refresh spinner stops on any reply, whether or not it holds schedules.
                swipeLayout.setRefreshing(false);

                if (response.length() > 0 && response != null) {
                    Gson gson = new GsonBuilder().create();
                    scheduleMastersArr = gson.fromJson(response.toString(), ScheduleMasterWithStatus[].class);
                    // Copied into an ArrayList because Arrays.asList is fixed-size and
                    // createScheduleWithTripStatus later calls removeAll on this list.
                    scheduleMastersList = new ArrayList<>(Arrays.asList(scheduleMastersArr));

                } else {
                    Snackbar.make(snackView, "No Any Schedules Available", Snackbar.LENGTH_SHORT).show();
                    scheduleMastersList = null;
                    rv.setAdapter(null);
                }


                try {
                    // On an empty response the list from a previous load is dropped.
                    if (scheduleMastersList != null) {
                        // Trip status is fetched only once schedules exist, since the merge loops
                        // over scheduleMastersList. A JSONException from building the query is
                        // caught below and leaves the dialog showing.
                        tripStatusList();
                    } else {
                        Snackbar.make(snackView, "Schedules Not Available", Snackbar.LENGTH_SHORT).show();
                        pd.hide();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hide();
                swipeLayout.setRefreshing(false);

                // Shows a retry dialog with a transparent window background so only its layout is
                // visible.
                RetryDialogBox retryDialog = new RetryDialogBox(ScheduleListWithStatus.this.getContext(), "schedule", getFragmentManager());
                retryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                retryDialog.show();

                Snackbar.make(view, "Connection Error", Snackbar.LENGTH_SHORT).show();

            }
        });
        // 10000 ms first timeout, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // add the request object to the queue to be executed
        Volley.newRequestQueue(getActivity()).add(request);

    }


    private void tripStatusList() throws JSONException {


        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(tz);
        // The current instant as ISO-8601 in UTC, pattern yyyy-MM-dd'T'HH:mm:ss.SSS with a literal
        // Z, placed as the value in the createdAt filter below.
        String nowAsISO = df.format(new Date());



        // A DataTables-style query: draw 1, twelve named columns, rows ordered by _id descending,
        // start 0 and length 10, so at most ten trips are merged. The conditions keep status true
        // and createdAt $gte the "dayStart" _eval of nowAsISO.
        String REQUEST_TRIP_STATUS = "{ \"draw\": 1, \"columns\": [ { \"data\": \"_id\" }, { \"data\": \"ScheduleSchool.scheduleName\" }, { \"data\": \"ScheduleSchool.schoolVehicles.device\" }, { \"data\": \"pickup\" }, { \"data\": \"drop\" }, { \"data\": \"startTime\" }, { \"data\": \"endTime\" }, { \"data\": \"onboard\" }, { \"data\": \"debord\" }, { \"data\": \"absentStudent\" }, { \"data\": \"ScheduleSchool.totalStudents\" }, { \"data\": \"tripStatus\" } ], \"order\": [ { \"column\": 0, \"dir\": \"desc\" } ], \"start\": 0, \"length\": 10, \"search\": { \"value\": \"\", \"regex\": false }, \"dt\": { \"conditions\": { \"status\": true, \"createdAt\":{ \"$gte\":{ \"_eval\":\"dayStart\", \"value\":\""+nowAsISO+"\", \"select\": [] } } } } }";




        // Parsing can throw JSONException, which the method passes up to the schedule callback.
        JSONObject object = new JSONObject(REQUEST_TRIP_STATUS);

        RequestQueue queue = Volley.newRequestQueue(getContext());
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, Config.SCHOOL_TRIP_URL, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("response", response.toString());
                Snackbar.make(view, "Success...!!!", Snackbar.LENGTH_SHORT).show();

                // When "msg" is present, tripStatusPojoList keeps its previous value, possibly
                // null; an empty data list clears it.
                if (response.length() > 0 && response != null) {

                    if (response.has("msg")) {
                        try {
                            Snackbar.make(view, response.getString("msg"), Snackbar.LENGTH_SHORT).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (response.has("data")) {

                        try {
                            jsonTripStatusData = response.getJSONArray("data");
                            // Reset before parsing, so an empty data array leaves null and the
                            // merge marks every schedule NotStarted.
                            tripStatusPojoList = null;
                            if (jsonTripStatusData.length() > 0 && jsonTripStatusData != null) {
                                Gson gson = new GsonBuilder().create();
                                tripStatusPojoArr = gson.fromJson(jsonTripStatusData.toString(), TripStatusPojo[].class);
                                tripStatusPojoList = new ArrayList<>(Arrays.asList(tripStatusPojoArr));

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    Snackbar.make(view, "Empty response", Snackbar.LENGTH_SHORT).show();
                }

                // Runs after a reply even when the reply held a message or no data; on a network
                // error it is never called and only the dialog is hidden.
                createScheduleWithTripStatus();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hide();
                Snackbar.make(view, "Error...!!!", Snackbar.LENGTH_SHORT).show();


            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                // Headers are built when the request is sent: a JSON content type and the stored
                // token as Authorization, or an empty string if none is stored.
                HashMap headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", SaveSharedPreference.getToken(getContext()));


                return headers;
            }
        };

        // 5000 ms timeout, one retry, backoff multiplier 1.0.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        queue.add(objectRequest);

    }

    /**
     * Requires scheduleMastersList to be non-null, so it runs only after scheduleList has loaded
     * schedules. It rebuilds tripRunningIds, sets statuses on the schedule objects in place and
     * always installs a new adapter.
     */
    private void createScheduleWithTripStatus() {
        pd.hide();
        // Emptied first so running ids from an earlier load do not carry over.
        tripRunningIds.clear();
        for (int i = 0; i < scheduleMastersList.size(); i++) {
            ScheduleMasterWithStatus scheduleMaster = scheduleMastersList.get(i);
            // If trip data exists but no trip matches a schedule, that schedule keeps whatever
            // statuses it already had, possibly null, and the null check below keeps it in the
            // list.
            if (tripStatusPojoList != null) {


                for (int j = 0; j < tripStatusPojoList.size(); j++) {
                    TripStatusPojo tripStatusPojo = tripStatusPojoList.get(j);

                    // A trip belongs to a schedule when its ScheduleSchool id equals the schedule
                    // id. When several trips match, the last one in reply order sets the statuses
                    // and trip id.
                    if (scheduleMaster.getId().equals(tripStatusPojo.getScheduleSchool().getId())) {

                        String pickupS = tripStatusPojo.getPickup();
                        String dropS = tripStatusPojo.getDrop();

                        if(dropS!=null && dropS.equalsIgnoreCase("Start")){
                            tripRunningIds.add(scheduleMaster.getId());


                        }
                        if(pickupS!=null && pickupS.equalsIgnoreCase("Start")){
                            tripRunningIds.add(scheduleMaster.getId());

                        }







                        scheduleMaster.setDropStatus(tripStatusPojo.getDrop());
                        scheduleMaster.setPickUpStatus(tripStatusPojo.getPickup());
                        scheduleMaster.setTripId(tripStatusPojo.getId());
                    }
                }
            } else {
                // With no trip data at all, every schedule gets the not-started statuses and trip
                // id "NA".
                scheduleMaster.setDropStatus("NotStarted");
                scheduleMaster.setPickUpStatus("NotStarted");
                scheduleMaster.setTripId("NA");

            }
        }

        for (int i = 0; i < scheduleMastersList.size(); i++) {

            ScheduleMasterWithStatus scheduleMaster = scheduleMastersList.get(i);
            if (scheduleMaster.getDropStatus() != null && scheduleMaster.getPickUpStatus() != null) {

                // A schedule is removed only when pickup is END or Canceled and drop is END,
                // ignoring case. Pickup "Canceled" with drop "end" is removed; pickup "END" with
                // drop "Start" stays.
                if ((scheduleMaster.getPickUpStatus().equalsIgnoreCase("END") || scheduleMaster.getPickUpStatus().equalsIgnoreCase("Canceled")) && scheduleMaster.getDropStatus().equalsIgnoreCase("END")) {
                    removeScheduleMastersList.add(scheduleMaster);
                }

            }


        }
        scheduleMastersList.removeAll(removeScheduleMastersList);


        // When every schedule was removed, a single placeholder named "completed" is passed to the
        // adapter in place of an empty list.
        if (scheduleMastersList.isEmpty()) {
            ScheduleMasterWithStatus scheduleMaster = new ScheduleMasterWithStatus();


            scheduleMaster.setScheduleName("completed");

            List<ScheduleMasterWithStatus> scheduleMasterList = new ArrayList<>();
            scheduleMasterList.add(scheduleMaster);

            scheduleWithStatusAdapter = new ScheduleWithStatusAdapter(scheduleMasterList, getContext(), getFragmentManager(), tripRunningIds);

            rv.setAdapter(scheduleWithStatusAdapter);


        } else {

            scheduleWithStatusAdapter = new ScheduleWithStatusAdapter(scheduleMastersList, getContext(), getFragmentManager(), tripRunningIds);
            rv.setAdapter(scheduleWithStatusAdapter);
        }

    }

    @Override
    public void onRefresh() {

        scheduleList();
    }



}
