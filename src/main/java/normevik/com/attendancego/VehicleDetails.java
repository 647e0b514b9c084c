/*
 * Shows one scanned vehicle and toggles its check-in state on the server. The caller passes a
 * six-entry string array under the argument key vehicleDetails: VIN, registration number, vehicle
 * type, current checked-in flag, a value appended to the punch URL, and the scan source.
 * onViewCreated fills the views from that array and wires two buttons. The check button calls
 * changeCheckStatus, which sends one GET and redraws the button from the server's checkedIn value.
 * The scan-another button swaps in the barcode or RFID scanner fragment, depending on the scan
 * source.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.config.Config;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class VehicleDetails extends Fragment{

    /**
     * Read from the arguments in onCreateView; every index from 0 to 5 is used later, so the array
     * needs at least six entries.
     */
    String[]vehicleDet;
    TextView edtVin,edtRegNo;
    Button checkButton,scanAnother;
    String reqFrom;
    ImageView iconType;
    ProgressDialog pd;

    /**
     * Base punch URL, completed in onViewCreated by appending vehicleDet[4].
     */
    String CHECK_URL = Config.VEHICLE_SERVER + "/vehicle/punch/";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

                // getArguments() must be non-null and hold the array, or onViewCreated fails on
                // the first index access.
                vehicleDet= getArguments().getStringArray("vehicleDetails");

        return inflater.inflate(R.layout.fragment_vehicle_details, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        pd = new ProgressDialog(getContext());
        // The value is appended with no separator after the trailing slash of the base path.
        CHECK_URL =CHECK_URL + vehicleDet[4];

        // Kept for the scan-another button, which uses it to choose the scanner to return to.
        reqFrom = vehicleDet[5];

        edtVin = (TextView) getView().findViewById(R.id.vin);
        edtRegNo = (TextView) getView().findViewById(R.id.regno);
        iconType = (ImageView) getView().findViewById(R.id.icon_type);

        checkButton = (Button) getView().findViewById(R.id.check_but);

        edtVin.setText(vehicleDet[0]);
        edtRegNo.setText(vehicleDet[1]);
        // Exact, case-sensitive match; any type other than truck, bus or car, including an empty
        // one, shows the bike icon.
        if (vehicleDet[2].equals("truck")) {

            iconType.setBackgroundResource(R.drawable.truck);
        } else if (vehicleDet[2].equals("bus")) {

            iconType.setBackgroundResource(R.drawable.bus);
        } else if (vehicleDet[2].equals("car")) {

            iconType.setBackgroundResource(R.drawable.car);
        } else {

            iconType.setBackgroundResource(R.drawable.bike);
        }

        // Only the exact string "true" counts as checked in and shows Check Out; any other value,
        // such as "false" or "", shows Check In.
        if (!vehicleDet[3].equals("true")){
            checkButton.setBackgroundResource(R.drawable.check_in);
            checkButton.setText("Check In");

        } else {

            checkButton.setBackgroundResource(R.drawable.check_out);
            checkButton.setText("Check Out");
            // Padding is set only in the checked-in branch here, while the response handler sets
            // it for both states.
            checkButton.setPadding(20,20,20,20);
        }

        scanAnother = (Button)getView().findViewById(R.id.scanAnother);
        scanAnother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "barcode" returns to BarcodeFragment; every other source value opens
                // RFIDFragment.
                if (reqFrom.equals("barcode")) {

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();

                    BarcodeFragment fragment = new BarcodeFragment();
                    // Replaces whatever fragment sits in the host activity's frame_container, this
                    // one included.
                    transaction.replace(R.id.frame_container, fragment);
                    transaction.commit();

                } else {

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();

                    RFIDFragment fragment = new RFIDFragment();
                    transaction.replace(R.id.frame_container, fragment);
                    transaction.commit();
                }

            }
        });

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                changeCheckStatus();
            }
        });
    }

    /**
     * Sends a GET to the completed punch URL; the server reply, not the previous label, decides
     * the button's new state.
     */
    private void changeCheckStatus() {

        pd.setMessage("Wait. . .");
        pd.show();
        RequestQueue queue = Volley.newRequestQueue(getContext());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, CHECK_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pd.hide();

                        try {
                            int status = response.getInt("status");
                            // Only a body status of 200 is read further; any other value shows
                            // "Result not available".
                            if (status==200) {

                                JSONObject resObj = response.getJSONObject("result");
                                if (resObj!=null) {

                                    // The button is redrawn from the server's checkedIn value, so
                                    // it shows Check Out after a successful check-in and Check In
                                    // after a check-out.
                                    boolean check = resObj.getBoolean("checkedIn");
                                    if (!check) {
                                        checkButton.setBackgroundResource(R.drawable.check_in);
                                        checkButton.setText("Check In");
                                        checkButton.setPadding(20,20,20,20);

                                    } else {
                                        checkButton.setBackgroundResource(R.drawable.check_out);
                                        checkButton.setText("Check Out");
                                        checkButton.setPadding(20,20,20,20);
                                    }

                                } else {
                                    Toast.makeText(getContext(), "Server Error", Toast.LENGTH_SHORT).show();

                                }

                            } else {
                                Toast.makeText(getContext(), "Result not available", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // Missing status, result or checkedIn keys make getInt, getJSONObject
                            // or getBoolean throw JSONException, which lands here.
                            Toast.makeText(getContext(), "Incorrect json", Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        pd.hide();
                        // Network failures and timeouts end here, after the progress dialog is
                        // hidden.
                        Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

        // Timeout of 5 s with no retry: a punch sent twice would toggle the state back.
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                0,
                1));

        // Adding JsonObject request to request queue
        queue.add(request);

    }

}
