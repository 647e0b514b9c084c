/*
 * Asks the crew to confirm that a trip's pick-up or drop is finished and, on confirmation, POSTs
 * the given JSON to the edit-trip endpoint. tripStatusSpeechString drives the question (exactly
 * "End Trip", in any case, asks about the drop), the button label and the phrase spoken on
 * success. Feedback goes to Snackbars on the activity's content view, because the dialog is
 * dismissed after either button. A reply whose "ok" equals 1 clears the stored coordinates, swaps
 * the host's frame_container to ScheduleListWithStatus and stops GpsLocationService.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.config.Config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PickUpCompleteDialog extends Dialog implements View.OnClickListener{

    public Context context;
    public Button endTripbtn, cancleBtn;
    public Dialog dialog;
    public FragmentManager fragmentManager;
    TextView trip_complete_que;
    JSONObject pickUpCompleteJson;
    TextToSpeech speechTripCompleted;
    String tripStatusSpeechString;
    FragmentActivity fragmentActivity;
    View snackView;

    public PickUpCompleteDialog(Context context, JSONObject pickUpCompleteJson, String tripStatusSpeechString, FragmentManager fragmentManager, FragmentActivity fragmentActivity) {
        super(context);
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.pickUpCompleteJson = pickUpCompleteJson;
        this.tripStatusSpeechString = tripStatusSpeechString;
        this.fragmentActivity = fragmentActivity;
        // The cast requires an Activity context; the content view found here stays valid after the
        // dialog closes, so Snackbars from late replies still show.
        snackView = ((Activity) this.context).getWindow().getDecorView().findViewById(android.R.id.content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_pickupl_complete);
        // Speech is prepared here rather than in the constructor, and the UK locale is applied
        // only if initialisation does not report ERROR.
        speechTripCompleted = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR){
                    speechTripCompleted.setLanguage(Locale.UK);
                }
            }
        });
        endTripbtn = (Button)findViewById(R.id.pickCompBtn);
        cancleBtn = (Button)findViewById(R.id.cancleBtnPC);
        trip_complete_que = (TextView)findViewById(R.id.trip_complete_que);
        if(tripStatusSpeechString.equalsIgnoreCase("End Trip")){
            trip_complete_que.setText("Is Drop Completed?");
        }else {
            trip_complete_que.setText("Is Pick-Up Completed?");
        }
        endTripbtn.setText(tripStatusSpeechString);
        endTripbtn.setOnClickListener(this);
        cancleBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.pickCompBtn:
                changeStatus(pickUpCompleteJson);
                break;
            case R.id.cancleBtnPC:
                dismiss();
                break;
        }
        // Runs after either button, so the request started by changeStatus continues once the
        // dialog is gone; its callbacks rely on fields captured when the dialog was built.
        dismiss();
    }

    private void changeStatus(JSONObject jsonObject) {

        RequestQueue requestQueue = Volley.newRequestQueue(getContext());

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, Config.EDIT_TRIP_URL, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.length() != 0 || response != null) {
                    // A reply lacking "ok" is reported as an error; an "ok" with any value other
                    // than 1 means the status was not changed.
                    if(response.has("ok")){
                        try {
                            // getInt throws JSONException when "ok" cannot be read as a number;
                            // that is only printed, and nothing is shown to the user.
                            if(response.getInt("ok") == 1){
                                speechTripCompleted.speak(tripStatusSpeechString, TextToSpeech.QUEUE_FLUSH, null);
                                Snackbar.make(snackView, "Trip status changed", Snackbar.LENGTH_SHORT).show();
                                // After success the stored coordinates are cleared, the schedule
                                // list replaces the current screen and location tracking stops,
                                // which ends the trip on the device.
                                SaveSharedPreference.clearLatLng(getContext());
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.replace(R.id.frame_container, new ScheduleListWithStatus());
                                fragmentTransaction.commit();
                                fragmentActivity.stopService(new Intent(fragmentActivity, GpsLocationService.class));
                            }else {
                                Snackbar.make(snackView, "Status Not Changed", Snackbar.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        Snackbar.make(snackView, "Error while changing status", Snackbar.LENGTH_SHORT).show();
                    }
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
        // 5-second timeout with the default retry count; multiplier 1f keeps the timeout the same
        // on every retry.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
        requestQueue.add(objectRequest);

    }

}
