/*
 * Reads card codes typed into a text field, usually by a scanner acting as a keyboard, and looks
 * each code up on the attendance server. The field's text watcher starts a lookup once the text
 * grows to exactly 10 characters, then clears the field for the next card. The lookup's success
 * handler copies the student's name parts, image URL and status into a string array and opens
 * StudentDetailsActivity with it. Both handlers, and the JSON failure path, clear and re-enable
 * the field.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.config.Config;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class RFIDActivity extends AppCompatActivity {
    private ActionBar toolbar;
    ImageView home_img;
    EditText rfid_input;
    TextView textViewInfo;
    ProgressDialog pd;
    String str;
    /**
     * The card code is appended directly after "rfid=", so the GET URL is this prefix plus the 10
     * scanned characters.
     */
    String RFID_URL = Config.ATTENDANCE_SERVER + "/student/find?rfid=";
    String pick_up_addr = null;
    String finalAddr = null;
    /**
     * Slots 0 to 7 are filled per scan and the rest stay null. Each reply starts a new array, so a
     * name part missing from it stays null.
     */
    String[] studentInfoResult = new String[20];
    /**
     * Set to true once a reply carries a "name" object; it is never reset to false here.
     */
    boolean status = false;
    View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rfid);
        toolbar = getSupportActionBar();
        toolbar.setTitle("Home");

        pd = new ProgressDialog(this);
        rfid_input = (EditText) findViewById(R.id.rfid_input);

        rfid_input.addTextChangedListener(new TextWatcher() {

            // Length of the field before each edit, compared against the new length to tell typing
            // from deleting.
            int len = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                len = rfid_input.getText().toString().length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {

                str = rfid_input.getText().toString();
                // a complete card code has been scanned (10 characters, text grew)
                if (str.length() == 10 && len < str.length()) {

                    // validateRFIDCode only queues the network request and returns, so the field
                    // is enabled again almost at once rather than for the whole lookup.
                    rfid_input.setEnabled(false);
                    Toast.makeText(RFIDActivity.this, "Scanning Completed", Toast.LENGTH_SHORT).show();
                    validateRFIDCode(str);

                    // Clearing fires this watcher again with empty text; a length of 0 fails the
                    // check above, so no second lookup starts.
                    rfid_input.getText().clear();
                    rfid_input.setEnabled(true);
                }
            }
        });
    }

    /**
     * Shows the progress dialog, sends a GET for the code and hands the reply to one of two
     * listeners on the main thread.
     */
    private void validateRFIDCode(String RFID_CODE_Send) {
        pd.setMessage("Fetching Data . . .");
        pd.show();
        // Each lookup builds a new RequestQueue, stopped once its request has finished.
        RequestQueue queue = Volley.newRequestQueue(RFIDActivity.this);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, RFID_URL + RFID_CODE_Send, null, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                pd.hide();
                studentInfoResult = new String[20];
                try {
                    // getJSONObject throws JSONException when "name" is missing, so such a reply
                    // goes to the catch block and opens nothing.
                    JSONObject obj = response.getJSONObject("name");
                    if (obj != null) {
                        status = true;
                        if (obj.has("fname")) {
                            studentInfoResult[0] = obj.getString("fname");

                        }
                        if (obj.has("lname")) {
                            studentInfoResult[1] = obj.getString("lname");

                        }
                        if (obj.has("mname")) {
                            studentInfoResult[2] = obj.getString("mname");

                        }

                    }
                    studentInfoResult[3] = pick_up_addr;
                    // A missing "imgUrl", "student" or "statusType" also throws and ends in the
                    // "Incorrect json" toast, with no screen opened.
                    studentInfoResult[4] = response.getString("imgUrl");
                    JSONObject obje = response.getJSONObject("student");
                    studentInfoResult[5] = obje.getString("statusType");
                    studentInfoResult[6] = RFID_CODE_Send;
                    studentInfoResult[7] = "rfid";
                    Bundle studentBeb = new Bundle();
                    // StudentDetailsActivity receives the whole 20-slot array under the key
                    // "studentDetails".
                    studentBeb.putStringArray("studentDetails", studentInfoResult);
                    rfid_input.setEnabled(true);
                    Intent iniet = new Intent(getApplicationContext(), StudentDetailsActivity.class);
                    iniet.putExtras(studentBeb);
                    startActivity(iniet);
                    rfid_input.getText().clear();
                    rfid_input.setEnabled(true);
                } catch (JSONException e) {
                    rfid_input.getText().clear();
                    rfid_input.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "Incorrect json", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // hide the progress dialog
                pd.hide();
                // On a timeout or HTTP error the field is reset the same way as after a bad reply,
                // so the next card can be scanned.
                rfid_input.getText().clear();
                rfid_input.setEnabled(true);
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // 5000 ms timeout, one retry and backoff multiplier 1.0, so each of the at most two
        // attempts also waits 5000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                // Runs after the request ends, whether it succeeded or failed, so no queue stays
                // running after its single request.
                queue.stop();
            }
        });
        queue.add(jsonObjectRequest);
    }
}
