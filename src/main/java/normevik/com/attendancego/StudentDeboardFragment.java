/*
 * Shows the students recorded for one trip. It reads the trip parameters from the fragment
 * arguments, builds a JSON query for that trip and attendance type, and POSTs it with the saved
 * token. The de-duplicated results fill a single-column RecyclerView. onViewCreated must set
 * tripId, attendanceType and token before studentBoardedList runs, because the request body and
 * headers are read from those fields. The nested request class turns the raw HTTP body into a
 * JSONArray for the response listener.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.adapter.StudentBoardAdapter;
import normevik.com.attendancego.config.Config;
import normevik.com.attendancego.pojo.studentboard.StudentBoardPojo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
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

public class StudentDeboardFragment extends Fragment {


    String[] dropArray;
    String[] pickupArray;
    String[] pickUpClick;
    RecyclerView rv;
    List<StudentBoardPojo> studentBoardPojoList;
    StudentBoardPojo[] studentBoardPojoArr;
    StudentBoardAdapter studentBoardAdapter;
    GridLayoutManager layoutManager;
    String token;
    View snackView;
    /**
     * Request body, filled in onViewCreated and passed to the request constructor, which turns it
     * into a string at that point.
     */
    JSONObject finalJson = new JSONObject();
    String scheduleId, tripId, attendanceType;
    int totalStudents;
    String schoolVehicles;
    String tripStatus;
    String dateISO;


    public StudentDeboardFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fails if the fragment was created without arguments. Any of the three arrays may be
        // absent, and onViewCreated checks each one for null.
        dropArray = getArguments().getStringArray("dropStarted");
        pickupArray = getArguments().getStringArray("pickupStarted");
        pickUpClick = getArguments().getStringArray("pickUpClick");
        View rootView = inflater.inflate(R.layout.fragment_student_deboard, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        snackView = getActivity().findViewById(android.R.id.content);
        // TimeZone falls back to GMT for an ID it does not recognise. The trailing 'Z' in the
        // pattern is literal text, so the zone comes only from setTimeZone.
        TimeZone timeZone = TimeZone.getTimeZone("ISO");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        simpleDateFormat.setTimeZone(timeZone);
        dateISO = simpleDateFormat.format(new Date());
        // The three blocks run in order and write the same fields, so when several arrays are
        // present pickUpClick wins over dropArray, which wins over pickupArray. Expected layout:
        // [scheduleId, tripId, attendanceType, count, vehicles...].
        if (pickupArray != null) {
            if (pickupArray[0] != null) {
                tripStatus = "pickup";
                scheduleId = pickupArray[0];
                tripId = pickupArray[1];
                attendanceType = pickupArray[2];
                // Index 3 must hold a decimal integer string: "12" gives 12, and anything else
                // throws NumberFormatException.
                totalStudents = new Integer(pickupArray[3]);
                schoolVehicles = pickupArray[4];
            }
        }
        if (dropArray != null) {
            if (dropArray[0] != null) {
                tripStatus = "drop";
                scheduleId = dropArray[0];
                tripId = dropArray[1];
                attendanceType = dropArray[2];
                totalStudents = new Integer(dropArray[3]);
                // The drop array carries vehicles at index 5, not at index 4 as the two pickup
                // arrays do.
                schoolVehicles = dropArray[5];
            }
        }
        if (pickUpClick != null) {
            if (pickUpClick[0] != null) {
                tripStatus = "pickup";
                scheduleId = pickUpClick[0];
                tripId = pickUpClick[1];
                attendanceType = pickUpClick[2];
                totalStudents = new Integer(pickUpClick[3]);
                schoolVehicles = pickUpClick[4];
            }
        }

        // Sent verbatim as the Authorization header in studentBoardedList.
        token = SaveSharedPreference.getToken(getContext());
        rv = (RecyclerView) getView().findViewById(R.id.student_debord_list_recycle);
        // A span count of 1 makes the grid a single-column list.
        layoutManager = new GridLayoutManager(getContext(), 1);
        rv.setLayoutManager(layoutManager);

        // Example body for tripId "t1" and attendanceType "IN":
        // {"_find":{"schoolTrip":{"_eval":"Id","value":"t1"},"statusType":"IN"},"school":"schoolName","class":"className","scheduledTrips":"scheduleName"}.
        // A null tripId or attendanceType makes put drop that key instead.
        try {
            JSONObject findObj = new JSONObject();
            JSONObject schObj = new JSONObject();
            schObj.put("_eval", "Id");
            schObj.put("value", tripId);
            findObj.put("schoolTrip", schObj);
            findObj.put("statusType", attendanceType);
            finalJson.put("_find", findObj);
            finalJson.put("school", "schoolName");
            finalJson.put("class", "className");
            finalJson.put("scheduledTrips", "scheduleName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        studentBoardedList();
    }

    private void studentBoardedList() {
        // A new queue is made for each call, and the finished listener below stops it once this
        // single request completes, so its worker threads end.
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        // finalJson is sent as the request body.
        CustomJsonArrayRequestList jsonArrayReq = new CustomJsonArrayRequestList(Request.Method.POST, Config.ATTENDANCE_FIND_URL, finalJson, new com.android.volley.Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // An empty array leaves the RecyclerView with its previous adapter, or none, and
                // nothing tells the user the list is empty.
                if (response.length() > 0) {
                    if (response != null) {
                        Gson gson = new GsonBuilder().create();
                        // Gson maps each array element onto StudentBoardPojo; JSON fields with no
                        // matching member are ignored, and members with no JSON field stay null.
                        studentBoardPojoArr = gson.fromJson(response.toString(), StudentBoardPojo[].class);
                        studentBoardPojoList = new ArrayList<>(
                                Arrays.asList(studentBoardPojoArr));

                        // Skip entries whose student RFID (or whole record) was already added
                        List<StudentBoardPojo> distinctList = new ArrayList<>();


                        // Keeps the first record for each RFID, comparing every record against all
                        // kept ones. getStudent() must be non-null for every record. A null RFID
                        // on either side skips the comparison, including equals, so such records
                        // are always kept. Example: RFIDs [A, B, A, null, null] keep A, B, null,
                        // null.
                        for (StudentBoardPojo student : studentBoardPojoList) {
                            boolean flag = false;
                            for (StudentBoardPojo processedStudent : distinctList) {
                                if (student.getStudent().getRfid() != null && processedStudent.getStudent().getRfid() != null) {
                                    if (student.getStudent().getRfid().equals(processedStudent.getStudent().getRfid()) || student.equals(processedStudent)) {
                                        flag = true;
                                        break;
                                    }
                                }
                            }
                            if (!flag) {
                                distinctList.add(student);

                            }
                        }


                        // Each response replaces the adapter rather than updating the existing
                        // one.
                        studentBoardAdapter = new StudentBoardAdapter(distinctList, getContext());
                        rv.setAdapter(studentBoardAdapter);
                    }
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached for timeouts after the retry, HTTP errors, and ParseError from
                // parseNetworkResponse alike.
                Snackbar.make(snackView, "Error!", Snackbar.LENGTH_SHORT).show();
            }
        }) {

            @Override
            public Map getHeaders() throws AuthFailureError {
                // Volley calls this when the request is sent, so it reads token as onViewCreated
                // left it.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", token);


                return headers;
            }
        };
        // The first attempt waits 5000 ms. With one retry and a backoff multiplier of 1.0, the
        // retry waits 5000 + 5000 × 1.0 = 10000 ms.
        jsonArrayReq.setRetryPolicy(new DefaultRetryPolicy(
                5000, // 5 seconds
                1, // maxNumRetries
                1.0f));
        // Runs after success, error or cancellation. The queue carries only this request, so
        // stopping it affects nothing else.
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(com.android.volley.Request<Object> request) {
                requestQueue.stop();
            }
        });
        requestQueue.add(jsonArrayReq);
    }


    /**
     * JsonRequest that sends a JSON object string as its body and delivers the parsed response as
     * a JSONArray.
     */
    public class CustomJsonArrayRequestList extends JsonRequest<JSONArray> {

        public CustomJsonArrayRequestList(int method, String url, JSONObject jsonRequest,

                                          Response.Listener<JSONArray> listener,
                                          Response.ErrorListener errorListener) {
            // A null body object means the request is sent with no body.
            super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(),
                    listener, errorListener);
        }


        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the Content-Type header, or UTF-8 if the header names
                // none.
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                // Cache headers are passed so Volley can cache the result according to the
                // server's response headers.
                return Response.success(new JSONArray(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                // Decoding failures and JSON failures both become ParseError, which Volley
                // delivers to the error listener.
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    }
}
