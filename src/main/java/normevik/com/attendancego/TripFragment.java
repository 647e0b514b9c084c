/*
 * Shows a single start-trip button. A tap calls startTrip, which shows a progress dialog and posts
 * a JSON body to the trip URL through Volley, then immediately replaces this fragment in
 * frame_container with a new TripFragment. The reply is reported in toasts: first the raw JSON,
 * then a status line chosen from its keys.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.config.Config;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class TripFragment extends Fragment {
    Button tripBtn;
    ProgressDialog pd;
    /**
     * Holds the root inflated in onCreateView, and the response callbacks take their toast context
     * from it. Inside onViewCreated, the parameter of the same name hides this field.
     */
    View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view =  inflater.inflate(R.layout.fragment_trip, container, false);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        pd = new ProgressDialog(getContext());
        tripBtn = (Button) getView().findViewById(R.id.start_Trip);
        tripBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTrip();
                // The fragment is replaced right away, without waiting for the request to finish,
                // so the response callbacks show the reply through the detached view's context.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, new TripFragment());
                fragmentTransaction.commit();
            }
        });
    }
    /**
     * The body is built from fixed literal values, not from any input, so every tap sends the same
     * schedule id, status and start time.
     */
    private void startTrip() {
        pd.setMessage("Starting Trip...");
        pd.show();
        try {
            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ScheduleSchool1", "5bebebadeabf252430e72721");
            jsonObject.put("tripStatus", "START");
            jsonObject.put("startTime", "2018-11-14T12:32:25.235Z");

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Config.ADD_TRIP_URL, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject j) {
                    pd.hide();
                    // The raw reply is always shown first, so a successful start queues two
                    // toasts.
                    Toast.makeText(view.getContext(), j.toString(),Toast.LENGTH_SHORT).show();
                    // The reply to a trip start is the trip.
                    if(j.has("_id")){
                        Toast.makeText(view.getContext(), "Trip Started",Toast.LENGTH_SHORT).show();
                    }else if(j.has("message")) {
                        Toast.makeText(view.getContext(), j.optString("message"),Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(view.getContext(), "error",Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    pd.hide();
                    // The toast text is whatever message Volley attached to the error.
                    Toast.makeText(view.getContext(),  volleyError.getMessage(),Toast.LENGTH_SHORT).show();
                }
            });
            // The first attempt waits 5000 ms. With Volley's default single retry and a multiplier
            // of 1, the retry waits 10000 ms.
            int socketTimeout = 5000;// 5 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjectRequest.setRetryPolicy(policy);
            requestQueue.add(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }
}
