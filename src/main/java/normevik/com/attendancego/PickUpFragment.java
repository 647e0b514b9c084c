/*
 * Starts a trip's pick-up: the button POSTs the schedule id from the "pickUpClick" argument, with
 * pickup "START" and the current UTC time, to the add-trip endpoint. On a reply carrying "_id",
 * the array is updated in place with that trip id and the status "IN". It is then handed to an
 * RFIDFragment that replaces this screen. One array flows from the arguments through the reply to
 * the next fragment, so it needs at least three slots.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.config.Config;
import normevik.com.attendancego.pojo.routepoipojo.RouteMarkerModel;
import normevik.com.attendancego.pojo.routepoipojo.RoutePoiPojo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PickUpFragment extends Fragment {

    View view;
    Button pickUpBtn;
    String[] pickUpClick;
    RoutePoiPojo routePoiPojo;
    List<RouteMarkerModel> routeMarkerModelList = new ArrayList<>();
    List<RouteMarkerModel> routeMarkerModelListCopy =  new ArrayList<>();
    List<RouteMarkerModel> shortestPathList =  new ArrayList<>();

    ProgressDialog pd;
    /**
     * Set only by a successful reply and never reset, so once a pick-up has started, later clicks
     * show the toast at once while still sending another request.
     */
    boolean pickUpSuccess = false;
    HashMap<Integer, Double> hm = new HashMap<Integer, Double>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        // The fragment must be created with arguments holding this array: a null bundle throws
        // here, and a missing array throws when a click reads index 0.
        pickUpClick = bundle.getStringArray("pickUpClick");
        view = inflater.inflate(R.layout.fragment_pick_up, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        pd = new ProgressDialog(getContext());
        pickUpBtn = (Button)getView().findViewById(R.id.start_pick_up);
        pickUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    changePickUpStatus();
                    // The request is asynchronous, so on the first click this flag is still false;
                    // the reply shows the toast.
                    if(pickUpSuccess){
                        Toast.makeText(getContext(), "Pick Up started",Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void changePickUpStatus() throws JSONException {
        // The zone is set explicitly so that the literal Z in the pattern matches the offset of
        // the formatted time.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ScheduleSchool", pickUpClick[0]);
        jsonObject.put("pickup", "START");
        jsonObject.put("startTime", nowAsISO);

        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, Config.ADD_TRIP_URL, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pd.hide();
                // The crew may have left this screen before the reply.
                if (!isAdded()) return;
                // The raw reply is shown before parsing, for every reply that reaches this
                // listener.
                Toast.makeText(getContext(),response.toString(),Toast.LENGTH_SHORT).show();
                /*store trip id and status on pickUpClick array for passing to next fragment*/
                try {
                    // A reply without "_id" throws here, and the method returns and stays on this
                    // screen, so navigation happens only once a trip id is known.
                    pickUpClick[1] = response.getString("_id");
                    // Index 1 takes the trip id and index 2 the status "IN" before the array is
                    // passed on.
                    pickUpClick[2] = "IN";
                    pickUpSuccess = true;
                    Toast.makeText(getContext(), "Pick Up started",Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                RFIDFragment rfidFragment = new RFIDFragment();
                /*argument*/
                Bundle bundle = new Bundle();
                /*pass argument here*/
                bundle.putStringArray("pickUpClick", pickUpClick);
                rfidFragment.setArguments(bundle);
                // isAdded was checked above, so getFragmentManager is reached only while this
                // fragment is attached.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, rfidFragment);
                fragmentTransaction.commit();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hide();
                if (!isAdded()) return;
                Toast.makeText(getContext(), error.getMessage(),Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", SaveSharedPreference.getToken(getContext()));
                return headers;
            }
        };
        // 5-second timeout with the default retry count, and a constant timeout across retries.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
        requestQueue.add(objectRequest);

    }
}
