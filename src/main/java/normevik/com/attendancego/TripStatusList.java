/*
 * Lists trip status records created since the start of the current day, fetched with a POST whose
 * JSON body describes the query. onViewCreated reads the auth token, sets up the list, builds the
 * query body into jsonReqTripList and starts the first load. onRefresh repeats the same load.
 * tripList sends that body through CustomJsonArrayRequestList, a JsonRequest subclass that takes a
 * JSON object body and parses the reply as a JSON array, with the token as the Authorization
 * header. Each reply either replaces the list adapter or shows a message and a retry dialog.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.adapter.TripStatusAdapter;
import normevik.com.attendancego.config.Config;
import normevik.com.attendancego.trip.trippojo.TripStatusPojo1;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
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
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripStatusList extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    View view;
    /**
     * Built once in onViewCreated and reused by every refresh, so later loads still carry the
     * timestamp taken when the view was created.
     */
    JSONObject jsonReqTripList = new JSONObject();

    RecyclerView rv;
    GridLayoutManager layoutManager;
    TripStatusPojo1[] tripStatusListPojosArr;
    List<TripStatusPojo1> tripStatusPojoList;
    TripStatusAdapter tripStatusListAdapter;
    String SCHEDULE_URL;
    ProgressDialog pd;
    /**
     * Read once from shared preferences in onViewCreated and sent unchanged as the Authorization
     * header value.
     */
    String token;
    SwipeRefreshLayout swipeLayout;


    public TripStatusList() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        view = inflater.inflate(R.layout.fragment_trip_status_list, container, false);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.logoorange,
                R.color.logoblue,
                R.color.logogreen);

        return view;


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        token = SaveSharedPreference.getToken(getContext());

        rv = (RecyclerView) getView().findViewById(R.id.trip_list_recycler_view);
        layoutManager = new GridLayoutManager(getContext(), 1);
        rv.setLayoutManager(layoutManager);

        // TimeZone returns GMT for an ID it does not recognise, so the formatted time is in GMT,
        // consistent with the literal Z in the pattern.
        TimeZone tz = TimeZone.getTimeZone("ISO");
        // Produces year-month-day, a literal T, hours:minutes:seconds.milliseconds, then a literal
        // Z.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(tz); // Ask the date formatter to use this timezone.
        String datewithTime = df.format(new Date());

            try {
                JSONObject findObject = new JSONObject();
                JSONObject gteObject = new JSONObject();
                JSONObject dateValueObject = new JSONObject();
                // Nesting gives {"createdAt":{"$gte":{"_eval":"dayStart","value":<now>}}}, asking
                // for records created on or after the day start derived from the current time.
                dateValueObject.put("_eval","dayStart");
                dateValueObject.put("value",datewithTime);
                gteObject.put("$gte",dateValueObject);
                findObject.put("createdAt",gteObject);

                // The p array carries three dotted paths, placed at fixed indexes 0 to 2.
                JSONArray pArray = new JSONArray();
                pArray.put(0, "ScheduleSchool.school");
                pArray.put(1, "ScheduleSchool.trackRoute");
                pArray.put(2, "ScheduleSchool.schoolVehicles");
                jsonReqTripList.put("_find",findObject);
                jsonReqTripList.put("p",pArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        // Must exist before tripList, which shows it immediately and hides it in both callbacks.
        pd = new ProgressDialog(getContext());

        tripList();

    }


    private void tripList() {

        pd.setMessage("Loading . . .");
        pd.show();


        // Each call creates its own queue, which the finished-listener below stops once its single
        // request is done.
        RequestQueue mRequestQueue = Volley.newRequestQueue(getContext());

        // The JSON object body is serialised into the POST; the reply is parsed as an array by
        // parseNetworkResponse.
        CustomJsonArrayRequestList getMessages = new CustomJsonArrayRequestList(Request.Method.POST, Config.CHECK_STATUS_URL, jsonReqTripList,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        pd.hide();
                        swipeLayout.setRefreshing(false);
                        // An empty array keeps the current adapter and only shows a snackbar.
                        if (response.length() > 0 && response != null) {

                            Gson gson = new GsonBuilder().create();
                            tripStatusListPojosArr = gson.fromJson(response.toString(), TripStatusPojo1[].class);
                            // Copying into an ArrayList gives the adapter a resizable list rather
                            // than the fixed-size Arrays.asList view.
                            tripStatusPojoList = new ArrayList<>(Arrays.asList(tripStatusListPojosArr));
                            tripStatusListAdapter = new TripStatusAdapter(tripStatusPojoList, getContext(), getFragmentManager());
                            rv.setAdapter(tripStatusListAdapter);

                        } else {

                            Snackbar.make(view, "No Any data Available", Snackbar.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pd.hide();
                        swipeLayout.setRefreshing(false);
                        // Shown for any Volley failure, including timeouts and the ParseError
                        // produced when the reply is not a JSON array.
                        RetryDialogBox retryDialog = new RetryDialogBox(getContext(), "trip", getFragmentManager());
                        retryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        retryDialog.show();
                        Snackbar.make(view, "Connection Error", Snackbar.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", token);
                return headers;
            }
        };

        // Timeout 5 s with one retry and multiplier 1, so the retry waits 5000 + 5000 × 1 = 10 s.
        getMessages.setRetryPolicy(new DefaultRetryPolicy(5000,
                1,
                1));

        // Stopping the queue after its only request finishes ends its dispatcher threads; since
        // every call builds a new queue, this never cuts off another load.
        mRequestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                mRequestQueue.stop();
            }
        });
        mRequestQueue.add(getMessages);
    }

    @Override
    public void onRefresh() {
        tripList();
    }

    /**
     * JsonRequest accepts a string body of any shape, so this subclass pairs a JSONObject body
     * with a JSONArray result; a null object sends no body.
     */
    public class CustomJsonArrayRequestList extends JsonRequest<JSONArray> {
        public CustomJsonArrayRequestList(int method, String url, JSONObject object, Response.Listener<JSONArray> responseListener, Response.ErrorListener errorListener) {
            super(method, url, (object == null) ? null : object.toString(), responseListener, errorListener);
        }

        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes bytes with the charset from the Content-Type header, falling back to
                // Volley's PROTOCOL_CHARSET when none is given.
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

                // Cache metadata comes from the response headers, so Volley's cache follows the
                // server's directives.
                return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                // Both decoding and JSON failures become a ParseError, which reaches the error
                // listener and its retry dialog.
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    }
}
