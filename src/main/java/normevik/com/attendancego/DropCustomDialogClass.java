/*
 * Confirmation dialog that switches a trip to drop mode. onCreate takes the trip array from the
 * next fragment's "dropStarted" argument, and a start press posts the caller's JSON to
 * EDIT_TRIP_URL. On success the GPS service is started, the position is saved under the array's
 * first element in the shared location map, and the given fragment replaces frame_container. Any
 * click then dismisses the dialog.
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
import android.support.v4.app.Fragment;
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

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirmation dialog for switching a trip to drop mode; it posts the JSON prepared by the caller
 * and then shows the fragment the caller handed in.
 */
public class DropCustomDialogClass extends Dialog implements View.OnClickListener {
    public Context context;
    public Dialog d;
    public Button startBtnDia, cancleBtnOnDia;
    /**
     * Written by the single-shot location callback and read when the position is saved.
     */
    double lati, longi;
    public RFIDFragment rfidFragment;
    public StudentList studentList;
    TextToSpeech speechDropStart;
    /**
     * Read from the next fragment's arguments; element 0 is the key used in the saved location
     * map.
     */
    String[] dropStarted;
    public FragmentManager fragmentManager;
    /**
     * Request body built by the caller and posted unchanged.
     */
    public JSONObject changeDropJson;
    View snackView;
    public MainTabFragment mainTabFragment;
    /**
     * Whichever of the three fragments was passed in; its arguments feed onCreate, and it is the
     * fragment shown after a successful start.
     */
    Fragment nextFragment;

    /**
     * Three constructors accept different callers; each hands the fragment that holds the
     * "dropStarted" array and is shown once the drop has started.
     */
    public DropCustomDialogClass(Context a, RFIDFragment rfidFragment, FragmentManager fragmentManager, JSONObject jsonObject) {
        super(a);
        context = a;
        this.rfidFragment = rfidFragment;
        nextFragment = rfidFragment;
        this.fragmentManager = fragmentManager;
        changeDropJson = jsonObject;
        // The context must be an Activity, because its content view is taken as the Snackbar
        // anchor.
        snackView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
    }

    public DropCustomDialogClass(Context a, StudentList studentList, FragmentManager fragmentManager, JSONObject jsonObject) {
        super(a);
        context = a;
        this.studentList = studentList;
        nextFragment = studentList;
        this.fragmentManager = fragmentManager;
        changeDropJson = jsonObject;
        snackView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
    }

    public DropCustomDialogClass(Context a, MainTabFragment mainTabFragment, FragmentManager fragmentManager, JSONObject jsonObject) {
        super(a);
        context = a;
        this.mainTabFragment = mainTabFragment;
        nextFragment = mainTabFragment;
        this.fragmentManager = fragmentManager;
        changeDropJson = jsonObject;
        snackView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must already hold arguments with a "dropStarted" array; a fragment with no
        // arguments makes getArguments return null and onCreate fail.
        Bundle bundle = nextFragment.getArguments();
        dropStarted = bundle.getStringArray("dropStarted");

        // The UK locale is applied only when speech initialisation does not report ERROR.
        speechDropStart = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int i) {
                if(i != TextToSpeech.ERROR){
                    speechDropStart.setLanguage(Locale.UK);
                }
            }
        });

        // Must come before setContentView, after which Android stops accepting window feature
        // requests.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_drop_trip);

        startBtnDia = (Button) findViewById(R.id.startBtnDia);
        cancleBtnOnDia = (Button) findViewById(R.id.cancleBtnOnDia);
        startBtnDia.setOnClickListener(this);
        cancleBtnOnDia.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startBtnDia:
                changeStatus();
                break;
            case R.id.cancleBtnOnDia:
                dismiss();
                break;
            default:
                break;
        }
        // Runs after every branch, so a start press closes the dialog while the request is
        // pending; the callbacks rely on the stored context and fragment manager.
        dismiss();
    }

    /**
     * Posts changeDropJson; only a response with ok == 1 starts tracking, saves the location and
     * shows the fragment handed in.
     */
    public void changeStatus(){
        RequestQueue queue = Volley.newRequestQueue(context);
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, Config.EDIT_TRIP_URL, changeDropJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(response.length()!=0 || response!=null){
                            // A response without ok shows an error. One whose ok is present but is
                            // not 1, or is not an integer, changes nothing and shows nothing.
                            if(response.has("ok")){
                                try {
                                    if(response.getInt("ok") == 1){
                                        context.startService(new Intent(getContext(), GpsLocationService.class));
                                        speechDropStart.speak("Drop started", TextToSpeech.QUEUE_FLUSH, null);
                                        Snackbar.make(snackView, "Drop Started", Snackbar.LENGTH_SHORT).show();
                                        // The device's latest fix comes at once; with none yet
                                        // the lati/longi read below are still 0.0.
                                        SingleShotLocationProvider.requestSingleUpdate(getContext(), new SingleShotLocationProvider.LocationCallback() {
                                            @Override
                                            public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                                                lati = location.latitude;
                                                longi = location.longitude;
                                            }
                                        });
                                        String latLng = SaveSharedPreference.getLatLng(getContext());
                                        // The current lati and longi form the stored value; for
                                        // example, 12.5 and 77.1 give "12.5,77.1". That value
                                        // contains no ", ", so the next parse keeps it as a single
                                        // value.
                                        String locationCoordinates = String.valueOf(lati)+","+String.valueOf(longi);
                                        HashMap<String, String> latLngMap;
                                        latLngMap = new HashMap<String, String>();
                                        // With no saved string (null) the position is not saved,
                                        // but the fragment is still shown.
                                        if (latLng != null) {
                                            Properties properties = new Properties();
                                            try {
                                                // Parses the saved map string the same way as the
                                                // pickup dialog: braces stripped, then one entry per
                                                // ", "; nothing saved yet starts a new map.
                                                if (latLng.length() > 0) {
                                                    properties.load(new StringReader(latLng.substring(1, latLng.length() - 1).
                                                            replace(", ", "\n")));
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            for (Map.Entry<Object, Object> e : properties.entrySet()) {
                                                latLngMap.put((String) e.getKey(), (String) e.getValue());
                                            }
                                            // HashMap.put replaces any earlier entry under this
                                            // key, so only the latest position is kept.
                                            latLngMap.put(dropStarted[0], locationCoordinates);
                                            SaveSharedPreference.setLatLng(getContext(), latLngMap);
                                        }
                                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                                        // Shows the same fragment instance whose arguments
                                        // supplied dropStarted.
                                        transaction.replace(R.id.frame_container, nextFragment);
                                        transaction.commit();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                Snackbar.make(snackView, "Error! Can't change trip status", Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Snackbar.make(snackView, "Error!", Snackbar.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/json");
                // Sends the stored token as Authorization.
                headers.put("Authorization", SaveSharedPreference.getToken(context));
                return headers;
            }
        };
        // Uses a 5 second timeout and one retry, with a backoff multiplier of 1.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        queue.add(objectRequest);
    }
}
