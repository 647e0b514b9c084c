/*
 * Shows a list of employees for manual boarding and, on a tap, either opens a one-time-code dialog
 * or posts an attendance record to the server. The constructor picks the row button label from
 * whichever trip arrays are non-null, and it sets up one progress dialog and one text-to-speech
 * voice that every row shares. onBindViewHolder fills each row and wires two taps: one leads to
 * boarding, the other to a details dialog. validateStudent reads the location and builds a JSON
 * body from studentArrBoarding and the row's RFID, then posts it with Volley. On success it speaks
 * and shows the result and replaces the fragment in frame_container with a new MainTabFragment
 * that carries the same arrays.
 */
package normevik.com.attendancego.adapter;

import normevik.com.attendancego.GPSTracker;
import normevik.com.attendancego.MainTabFragment;
import normevik.com.attendancego.OTPCustomDialog;
import normevik.com.attendancego.R;
import normevik.com.attendancego.SaveSharedPreference;
import normevik.com.attendancego.SingleShotLocationProvider;
import normevik.com.attendancego.StudentDatailsCustomDialog;
import normevik.com.attendancego.config.Config;
import normevik.com.attendancego.pojo.studentlist.StudentListPojo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentListAdapter extends RecyclerView.Adapter<StudentListAdapter.StudentListHolder> {
    List<StudentListPojo> studentListPojos;
    Context context;
    /**
     * studentArrBoarding is read by index, so it needs at least six entries: [1] scheduled trip
     * id, [2] school trip id, [3] trip type compared with "IN", [4] total count as a decimal
     * string, and [5] vehicle id.
     */
    String[] studentArrBoarding, pickUpClick, pickupArray, dropArray;
    FragmentManager fragmentManager;
    View view;
    ProgressDialog pd;
    protected LocationManager locationManager;
    boolean isGPSEnabled, isNetworkEnabled,status;
    /**
     * latitude, longitude and locationfrom are the values sent to the server. lati and longi are
     * written by the single-shot location callback. All of them live on the adapter, so each call
     * starts from what the previous call left.
     */
    double latitude, longitude,lati,longi;
    String locationfrom;
    /**
     * Stays empty when all three trip arrays are null.
     */
    String manualBoardingText = "";
    public GPSTracker gpsTracker;
    TextToSpeech t1;

    // provide a constructor for adapter class
    public StudentListAdapter(List<StudentListPojo> studentListPojos, Context context, String[] studentArrBoarding, FragmentManager fragmentManager, String[] pickUpClick, String[] pickupArray, String[] dropArray) {
        this.studentListPojos = studentListPojos;
        this.context = context;
        this.studentArrBoarding = studentArrBoarding;
        this.fragmentManager = fragmentManager;
        this.pickUpClick = pickUpClick;
        this.pickupArray = pickupArray;
        this.dropArray = dropArray;

        // Later checks overwrite earlier ones, so pickUpClick wins over dropArray, and dropArray
        // wins over pickupArray. For example, pickupArray and dropArray set with pickUpClick null
        // gives "De-Board Employee".
        if (pickupArray != null) {
            manualBoardingText = "On-Board Employee";
        }
        if (dropArray != null) {
            manualBoardingText =  "De-Board Employee";
        }
        if (pickUpClick != null) {
            manualBoardingText =  "On-Board Employee";
        }

        // The cast requires an Activity context. The content root found here is the anchor for
        // every Snackbar this adapter shows.
        view = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);

        pd = new ProgressDialog(context);
        // The engine starts asynchronously. The UK locale is set only once onInit reports a status
        // other than ERROR; on ERROR the default language stays.
        t1 = new TextToSpeech(context,
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status != TextToSpeech.ERROR) {
                            t1.setLanguage(Locale.UK);
                        }
                    }
                });
    }

    @Override
    public StudentListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.student_list_manual_boarding, parent, false);

        return new StudentListHolder(view);
    }

    @Override
    public void onBindViewHolder(StudentListHolder holder, int position) {
        final StudentListPojo studentListPojo = studentListPojos.get(position);

        // Null parts default to empty strings, so they print as blanks rather than "null".
        String fname = "", mname = "", lname = "", address = "", city = "", country = "", postalCode = "", state = "";



        // Cancelling any pending load matters because holders are recycled. Without it, an earlier
        // row's image could arrive after the placeholder is set.
        if (studentListPojo.getImg() != null) {
            Picasso.with(context).load(studentListPojo.getImg()).into(holder.studentImg);
        } else {
            Picasso.with(context).cancelRequest(holder.studentImg);
            holder.studentImg.setImageDrawable(null);
            holder.studentImg.setBackgroundResource(R.drawable.profile);
        }

        holder.manualBoarding.setText(manualBoardingText);

        if (studentListPojo.getName() != null) {
            if (studentListPojo.getName().getFname() != null) {
                fname = studentListPojo.getName().getFname();
            }
            if (studentListPojo.getName().getMname() != null) {
                mname = studentListPojo.getName().getMname();
            }
            if (studentListPojo.getName().getLname() != null) {
                lname = studentListPojo.getName().getLname();
            }
        }

        // Blanks still keep their separators, so fname "A", no middle name and lname "B" show as
        // "A  B" with two spaces.
        holder.fullName.setText(fname + " " + mname + " " + lname);

        if (studentListPojo.getAddress() != null) {
            address = studentListPojo.getAddress();
        }
        if (studentListPojo.getCity() != null) {
            city = studentListPojo.getCity();
        }
        if (studentListPojo.getCountry() != null) {
            country = studentListPojo.getCountry();
        }
        if (studentListPojo.getPostalCode() != null) {
            postalCode = studentListPojo.getPostalCode();
        }
        if (studentListPojo.getState() != null) {
            state = studentListPojo.getState();
        }

        // Only address, city and state are shown; a missing part leaves an empty slot between
        // commas.
        holder.stdAddress.setText(address + ", " + city + ", " + state);

        holder.layoutManualBoarding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Type "IN" goes through the OTP dialog. It receives locationManager as
                // validateStudent last left it, which is null if validateStudent has not run yet.
                // Any other type posts at once.
                if(studentArrBoarding[3].equalsIgnoreCase("IN")){

                    OTPCustomDialog cdd = new OTPCustomDialog(context, studentListPojo, locationManager, studentArrBoarding, view, pickUpClick, pickupArray, dropArray, fragmentManager);
                    cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    cdd.show();
                }else{
                    validateStudent(studentListPojo);
                }
            }
        });

        holder.layoutStudentDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StudentDatailsCustomDialog cdd = new StudentDatailsCustomDialog(context, studentListPojo, fragmentManager);
                cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                cdd.show();
            }
        });

    }

    @Override
    public int getItemCount() {
        return studentListPojos.size();
    }

    /**
     * Shows the progress dialog, picks a location, posts one attendance record for this employee,
     * then hides the dialog in either listener.
     */
    public void validateStudent(StudentListPojo studentListPojo) {
        pd.setMessage("Wait . . .");
        pd.show();
        // locationManager is assigned only here, and that assignment is what the OTP dialog path
        // sees on later taps.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Getting GPS status
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Getting network status
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


        // The callback fills lati and longi at once when the device has a fix; else later, so the
        // check below sees the values left by an earlier call, or 0 on the first one.
        SingleShotLocationProvider.requestSingleUpdate(context,  new SingleShotLocationProvider.LocationCallback() {
            @Override public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                lati=location.latitude;
                longi=location.longitude;
            }
        }   );
        gpsTracker = new GPSTracker(context);

        // A new location is chosen only when both providers are on and the tracker can get a
        // location. Otherwise latitude, longitude and locationfrom keep their earlier values: 0.0,
        // 0.0 and null on the first call.
        if (isGPSEnabled && isNetworkEnabled) {
            if (gpsTracker.canGetLocation()) {
                double lat = gpsTracker.getLatitude();
                double lon = gpsTracker.getLongitude();
                // The pair 0,0 is read as "no fix yet". For example, lati 0 and longi 0 with a
                // tracker fix of 12.9 and 77.6 sends 12.9 and 77.6 with mode "lbs".
                if(lati==0 && longi==0){
                    latitude=lat;
                    longitude=lon;
                    locationfrom = "lbs";

                }else{
                    latitude=lati;
                    longitude=longi;
                    locationfrom = "gps";
                }



            }
        }


        String dayStart = null;
        // "ISO" is not a known zone ID, so TimeZone falls back to GMT. That makes the literal Z in
        // the pattern true.
        TimeZone tz = TimeZone.getTimeZone("ISO");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());
        dayStart = nowAsISO;

        JSONObject params = new JSONObject();
        JSONObject scheduledTrips = new JSONObject();
        JSONObject date = new JSONObject();
        JSONObject schoolTrip = new JSONObject();

        // On Android's JSONObject, putting a null value removes the key, so "mode" is left out
        // while locationfrom is still null.
        try {
            scheduledTrips.put("_eval", "Id");
            scheduledTrips.put("value", studentArrBoarding[1]);
            date.put("_eval", "dayStart");
            date.put("value", dayStart);
            schoolTrip.put("_eval", "Id");
            schoolTrip.put("value", studentArrBoarding[2]);

            params.put("rfid", studentListPojo.getRfid());
            params.put("scheduledTrips", scheduledTrips);
            params.put("date", date);
            params.put("schoolTrip", schoolTrip);
            params.put("type", studentArrBoarding[3]);
            // A non-numeric studentArrBoarding[4] throws NumberFormatException, which this catch
            // for JSONException does not handle.
            params.put("totalStudents", new Integer(studentArrBoarding[4]));
            params.put("lat", latitude);
            params.put("lng", longitude);
            params.put("mode", locationfrom);
            params.put("schoolVehicles", studentArrBoarding[5]);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Each call builds its own queue. The finished listener below stops it after this single
        // request ends, whether it succeeded or failed.
        RequestQueue requestQueue = Volley.newRequestQueue(context);

        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, Config.ATTENDANCE_URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // response
                        pd.hide();

                        // A response without "msg" is treated as a single boarding. The screen is
                        // then rebuilt so the list reflects it.
                        if (!response.has("msg")) {
                            if (studentArrBoarding[3].equalsIgnoreCase("IN")) {
                                t1.speak("Employee onboarded", TextToSpeech.QUEUE_FLUSH, null);
                                Snackbar.make(view, "Employee On-boarded", Snackbar.LENGTH_SHORT).show();
                            } else {
                                t1.speak("Employee deboarded", TextToSpeech.QUEUE_FLUSH, null);
                                Snackbar.make(view, "Employee De-boarded", Snackbar.LENGTH_SHORT).show();
                            }

                            // The same Bundle is reused, so every non-null array is present in the
                            // new fragment's arguments under its own key.
                            MainTabFragment frag = new MainTabFragment();
                            Bundle args = new Bundle();
                            if (pickupArray != null) {
                                args.putStringArray("pickupStarted", pickupArray);
                                frag.setArguments(args);
                            }
                            if (dropArray != null) {
                                args.putStringArray("dropStarted", dropArray);
                                frag.setArguments(args);
                            }
                            if (pickUpClick != null) {
                                args.putStringArray("pickUpClick", pickUpClick);
                                frag.setArguments(args);
                            }
                            // Replacing frame_container drops this list's fragment, and a fresh
                            // MainTabFragment is built from the arrays.
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.replace(R.id.frame_container, frag);
                            ft.commit();

                        } else {
                            if(studentArrBoarding[3].equalsIgnoreCase("IN")){
                                t1.speak("All Employees onboarded", TextToSpeech.QUEUE_FLUSH, null);
                                Snackbar.make(view, "Employees On-boarded", Snackbar.LENGTH_SHORT).show();
                            }else{
                                t1.speak("All Employees deboarded", TextToSpeech.QUEUE_FLUSH, null);
                                Snackbar.make(view, "Employees De-boarded", Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The dialog is hidden first, so a failed post does not leave the wait
                        // message on screen.
                        pd.hide();
                        Toast.makeText(context, error.getMessage() , Toast.LENGTH_SHORT).show();
                        Snackbar.make(view, "Error!", Snackbar.LENGTH_SHORT).show();
                    }
                }


        ) {

            // Sent with each attempt. The Authorization value is the token read from shared
            // preferences at send time.
            public Map getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", SaveSharedPreference.getToken(context));
                return headers;
            }
        };

        // The first attempt waits 5000 ms. With a backoff multiplier of 1.0, the timeout grows by
        // itself, so the one retry waits 10000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));

        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                requestQueue.stop();
            }
        });
        requestQueue.add(stringRequest);

    }


    /**
     * Looks up the row's views once per inflated layout so binds can reuse them.
     */
    public class StudentListHolder extends RecyclerView.ViewHolder {
        TextView fullName, stdAddress, manualBoarding;
        ImageView studentImg;
        LinearLayout layoutManualBoarding, layoutStudentDetails;

        public StudentListHolder(View itemView) {
            super(itemView);

            fullName = (TextView) itemView.findViewById(R.id.student_name_manual);
            stdAddress = (TextView) itemView.findViewById(R.id.student_addr_manual);
            studentImg = (ImageView) itemView.findViewById(R.id.std_img_manual);
            manualBoarding = itemView.findViewById(R.id.manual_board_text);
            layoutStudentDetails = itemView.findViewById(R.id.view_student_details);
            layoutManualBoarding = itemView.findViewById(R.id.manual_boarding);
        }
    }

}
