/*
 * Shows a button that marks the start of a drop. Tapping it POSTs the schedule id from the
 * incoming argument array, the drop flag and the current UTC time to the trip-edit endpoint,
 * sending the stored token. If the reply carries "_id", the updated array is handed to
 * RFIDFragment, which takes over the same frame. The array arrives under "pickUpClick" in
 * onCreateView and has to be read there, because the click path indexes it.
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DropFragment extends Fragment {

    View view;
    Button dropBtn;
    ProgressDialog pd;
    /**
     * Argument array shared with the next screen. Index 0 is sent as ScheduleSchool, and indexes 1
     * and 2 are overwritten from the reply, so it needs at least three slots.
     */
    String[] dropClick;
    boolean dropSuccess=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires arguments carrying a "pickUpClick" array; nothing here supplies a default.
        dropClick = getArguments().getStringArray("pickUpClick");

        view = inflater.inflate(R.layout.fragment_drop, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The progress dialog is created once per view and is only hidden, in the request
        // callbacks.
        pd = new ProgressDialog(getContext());
        dropBtn = (Button) getView().findViewById(R.id.start_drop);
        dropBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A JSONException while building the body is only printed, so a failed put
                    // sends no request.
                    changeDropStatus();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });



    }

    //sending time in utc format

    private void changeDropStatus() throws JSONException {

        // The timestamp is formatted in UTC with a literal Z, so 14:05:09.120 UTC ends in
        // T14:05:09.120Z; the formatter is built fresh on each call.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());

        JSONObject params = new JSONObject();

        params.put("ScheduleSchool",dropClick[0]);
        params.put("drop","START");
        params.put("startTime",nowAsISO);

        // A new Volley queue is created on every tap, and the request stays on it until a response
        // arrives or the retries run out.
        RequestQueue queue = Volley.newRequestQueue(getContext());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Config.EDIT_TRIP_URL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog is hidden before the isAdded check, so it goes away even when the
                // fragment is no longer attached.
                pd.hide();
                // The crew may have left this screen before the reply.
                if (!isAdded()) return;
                Toast.makeText(getContext(),response.toString(),Toast.LENGTH_SHORT).show();
                try {
                    // Index 1 takes the server's "_id" and index 2 becomes "IN"; without "_id"
                    // the crew stays here.
                    dropClick[1] = response.getString("_id");
                    dropClick[2]="IN";
                    Toast.makeText(getContext(),"Drop started",Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                RFIDFragment rfidFragment = new RFIDFragment();

                Bundle bundle = new Bundle();
                // The same key "pickUpClick" is reused, so RFIDFragment reads the array the same
                // way this fragment did.
                bundle.putStringArray("pickUpClick",dropClick);

                //set Fragmentclass Arguments
                rfidFragment.setArguments(bundle);

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.frame_container,rfidFragment);
                // replace swaps this fragment out of frame_container without adding the
                // transaction to the back stack.
                ft.commit();
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hide();
                if (!isAdded()) return;
                Toast.makeText(getContext(),error.getMessage(),Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<>();
                headers.put("Content-Type","application/json");
                // The token read from SaveSharedPreference is sent as the Authorization value
                // exactly as stored.
                headers.put("Authorization", SaveSharedPreference.getToken(getContext()));
                return headers;
            }};

        // Each attempt has a 5000 ms timeout, using Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(5000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);


    }
}
