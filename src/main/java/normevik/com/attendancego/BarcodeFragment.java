/*
 * Looks up a vehicle by the barcode typed or scanned into a text field. When the server answers
 * with status 200, it replaces the current screen with VehicleDetails, which carries the vehicle's
 * fields. onViewCreated wires the field's editor action to findVehicle. findVehicle sends one GET
 * to the vehicle server and handles the reply in Volley's callbacks. Any other status, a malformed
 * reply or a network failure only shows a toast. A non-200 status also empties the field for the
 * next scan.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.config.Config;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vehicle check-in scanner: a scanned barcode is looked up on the vehicle server and the vehicle
 * is shown in VehicleDetails.
 */
public class BarcodeFragment extends Fragment {

    /**
     * Set in onViewCreated. The response handler uses it again to clear the field, so it must be
     * set before any lookup is sent.
     */
    EditText barcodeInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_barcode, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // getView() here returns the view onCreateView just inflated, so the field exists before
        // the listener is attached.
        barcodeInput = (EditText) getView().findViewById(R.id.barcode_input);
        barcodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware or scanner Enter key arrives with a KeyEvent. A soft keyboard's Done
                // arrives as IME_ACTION_DONE, possibly with a null event. The null checks let the
                // Done case through without dereferencing the event.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    findVehicle(barcodeInput.getText().toString());
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs.
                return false;
            }
        });
    }

    private void findVehicle(String barcode) {
        RequestQueue queue = Volley.newRequestQueue(getContext());
        // The barcode is appended to the path as typed, e.g. 12345 requests the vehicle server's
        // /vehicle/barcode/12345. No request body is sent.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, Config.VEHICLE_SERVER + "/vehicle/barcode/" + barcode, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Success is judged by the status field in the JSON body, not the HTTP
                            // code. A missing status throws JSONException and lands in the catch
                            // below.
                            if (response.getInt("status") == 200) {
                                JSONObject vehicle = response.getJSONObject("result");
                                Bundle bundle = new Bundle();
                                // Six strings in fixed order: vin, regNo, type, checkedIn as
                                // "true" or "false", the _id, and the literal "barcode". Any
                                // missing key throws before navigation.
                                bundle.putStringArray("vehicleDetails", new String[]{vehicle.getString("vin"), vehicle.getString("regNo"),
                                        vehicle.getString("type"), String.valueOf(vehicle.getBoolean("checkedIn")), vehicle.getString("_id"), "barcode"});
                                VehicleDetails vehicleDetails = new VehicleDetails();
                                vehicleDetails.setArguments(bundle);
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.replace(R.id.frame_container, vehicleDetails);
                                transaction.commit();
                            } else {
                                // Shows the server's msg when present, else a fallback. Emptying
                                // the input readies it for the next scan.
                                Toast.makeText(getContext(), response.optString("msg", "Vehicle not found"), Toast.LENGTH_SHORT).show();
                                barcodeInput.setText("");
                            }
                        } catch (JSONException e) {
                            // The input is left unchanged here.
                            Toast.makeText(getContext(), "Incorrect json", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures, timeouts and HTTP error codes all end here with the
                        // same message.
                        Toast.makeText(getContext(), "Server Error", Toast.LENGTH_SHORT).show();
                    }
                });
        queue.add(request);
    }
}
