/*
 * A two-button dialog. Its confirm button posts the trip JSON given to the constructor to the
 * edit-trip URL, and the outcome appears in a Snackbar on the host activity's content view. On a
 * reply with ok equal to 1, it clears the stored coordinates, swaps frame_container to the
 * schedule list through the supplied FragmentManager, and stops GpsLocationService in the supplied
 * activity. The dialog closes on either button before the reply arrives. The callbacks therefore
 * work only through the fields captured at construction.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.config.Config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirmation dialog for cancelling a trip: posts the supplied trip JSON and, on ok == 1, clears
 * the stored coordinates, shows the schedule list and stops location tracking.
 */
public class CancelCustomDialogClass extends Dialog implements View.OnClickListener {

    public Context context;
    public Button cancelTripBtn, cancleBtn;
    public FragmentManager fragmentManager;
    /**
     * Sent unchanged as the POST body.
     */
    JSONObject cancelTripJson;
    FragmentActivity fragmentActivity;
    /**
     * Captured up front because the Snackbars appear after the dialog is dismissed. They attach to
     * the activity's content view, not the dialog's.
     */
    View snackView;

    public CancelCustomDialogClass(Context context, JSONObject cancelTripJson, FragmentManager fragmentManager, FragmentActivity fragmentActivity) {
        super(context);
        this.context = context;
        this.cancelTripJson = cancelTripJson;
        this.fragmentManager = fragmentManager;
        this.fragmentActivity = fragmentActivity;
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        snackView = ((Activity) this.context).getWindow().getDecorView().findViewById(android.R.id.content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to precede setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_cancel_trip);
        cancelTripBtn = (Button) findViewById(R.id.cancelTripBtnDia);
        cancleBtn = (Button) findViewById(R.id.cancleBtnOnDiaCan);
        // Both buttons share onClick, which tells them apart by view id.
        cancelTripBtn.setOnClickListener(this);
        cancleBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelTripBtnDia) {
            cancelTrip(cancelTripJson);
        }
        // Either button dismisses the dialog, right after the request is queued for the confirm
        // button.
        dismiss();
    }

    private void cancelTrip(JSONObject jsonObject) {

        RequestQueue requestQueue = Volley.newRequestQueue(getContext());

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, Config.EDIT_TRIP_URL, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // has() sends a reply without ok to the error branch instead of throwing. A
                    // non-numeric ok still throws.
                    if (response.has("ok") && response.getInt("ok") == 1) {
                        Snackbar.make(snackView, "Trip Canceled", Snackbar.LENGTH_SHORT).show();
                        SaveSharedPreference.clearLatLng(getContext());
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.frame_container, new ScheduleListWithStatus());
                        fragmentTransaction.commit();
                        // Stops location tracking in the host activity. stopService does nothing
                        // if the service is not running.
                        fragmentActivity.stopService(new Intent(fragmentActivity, GpsLocationService.class));
                    } else {
                        Snackbar.make(snackView, "Error while canceling trip", Snackbar.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A JSON error is only logged: no Snackbar is shown and no state changes.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Snackbar.make(snackView, "Error!", Snackbar.LENGTH_SHORT).show();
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
        // 5000 ms initial timeout with Volley's default retry count. With backoff multiplier 1 the
        // timeout doubles per retry, e.g. 5 s then 10 s.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
        requestQueue.add(objectRequest);
    }
}
