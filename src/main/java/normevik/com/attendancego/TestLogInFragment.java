/*
 * Implements the sign-in screen. When its view is created it asks for location and phone-state
 * permissions, then wires the login button, which rechecks connectivity on every tap before
 * handing both field values to validateUser. validateUser rejects empty fields with a snackbar.
 * Otherwise it uses the email pattern to decide whether the identifier is an email address or a
 * phone number, and posts the credentials as JSON to the login URL through Volley. A reply
 * carrying a token is stored with its decoded payload, the session is marked logged in and
 * MainActivity is started. The progress dialog and snackbar anchor are fields shared with the
 * asynchronous callbacks.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.config.Config;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TestLogInFragment extends Fragment {
    EditText username, password;
    ProgressDialog pd;
    public GpsLocationService locationService;
    View snackView;
    Button loginButton;
    SharedPreferences sharedPreferences;
    protected LocationManager locationManager;
    boolean isConnected;
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;

    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    /**
     * The pattern is anchored with ^ and $, so find() only succeeds when the whole string fits and
     * behaves like a full match here.
     */
    public static boolean validate(String emailStr) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
        return matcher.find();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_test_log_in, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Snackbars are anchored to the host activity's content view rather than this fragment's
        // view. The cast requires the fragment's context to be an Activity.
        snackView = ((Activity)getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
        // Location access is requested only when neither fine nor coarse location is granted, so
        // holding either one skips the request. The result is delivered to the host activity under
        // request code 101.
        if (ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    101);
        }
        // Phone-state access is checked separately and requested under code 225, so on a first run
        // both permission requests can be issued back to back.
        if (ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    225);

        }
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        // getting GPS status
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        username = (EditText) getView().findViewById(R.id.username);
        password = (EditText) getView().findViewById(R.id.password);
        pd = new ProgressDialog(getContext());
        loginButton = (Button) getView().findViewById(R.id.login);
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Connectivity is sampled here, when the view is created, and again on each click, so a
        // network that drops or returns later is noticed.
        isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                if(isConnected){
                    // The text is read at tap time and is not trimmed, so a field holding only
                    // spaces counts as filled in.
                    validateUser(username.getText().toString(),password.getText().toString());
                }else{
                    Snackbar.make(snackView, "Please Check for internet connection", Snackbar.LENGTH_SHORT).show();
                }

            }
        });

    }
    /**
     * Sends nothing unless both fields are non-empty. When both are empty a single combined
     * message is shown; otherwise only the empty field is named, so an empty email with password
     * "x" gives "Please Enter Username".
     */
    private void validateUser(String email, String password) {
        if (email.length() > 0 && password.length() > 0) {
            pd.setMessage("Signing In . . .");
            pd.show();
            try {
                RequestQueue requestQueue = Volley.newRequestQueue(getContext());
                JSONObject jsonObject = new JSONObject();
                if (validate(email))
                    jsonObject.put("emailid", email);
                else
                    jsonObject.put("ph_num", email);
                jsonObject.put("psd", password);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Config.LOGIN_URL, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject j) {
                        pd.hide();
                        // The token check comes first, so a reply holding both a token and a
                        // message is treated as a successful login.
                        if (j.has("token")) {
                            Snackbar.make(snackView, "Login Successfull", Snackbar.LENGTH_SHORT).show();
                            try {
                                String token = j.getString("token");
                                // The raw token is saved before its payload is decoded. If parsing
                                // the payload then throws JSONException, the token stays stored
                                // while the logged-in flag and session data are not set.
                                SaveSharedPreference.setToken(getContext(), j.getString("token"));
                                // The token is split on dots and its second part is Base64-decoded
                                // as JSON, which assumes the three-part header.payload.signature
                                // form; a token with no dot would throw
                                // ArrayIndexOutOfBoundsException, which this catch does not
                                // handle. The URL-safe '-' and '_' are read as '+' and '/', so
                                // either alphabet decodes.
                                String[] splitToken = token.split("\\.");
                                String base64EncodedBody = splitToken[1];
                                String body = new String(Base64.decode(base64EncodedBody.replace('-', '+').replace('_', '/'), Base64.DEFAULT));
                                // Parsing here makes a payload that is not valid JSON raise
                                // JSONException before setLoggedIn runs, so the session is marked
                                // logged in only when the decoded body is a JSON object. The
                                // session data stored is the decoded text itself.
                                JSONObject jsonObject = new JSONObject(body);
                                SaveSharedPreference.setLoggedIn(getContext(), true);
                                SaveSharedPreference.setUserDataSession(getContext(), body);
                                Intent intent = new Intent(getContext(), MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Snackbar.make(snackView, "Json Parsing Error", Snackbar.LENGTH_SHORT).show();

                            }
                        } else if (j.has("message")) {
                            Snackbar.make(snackView, "Invalid Credintial", Snackbar.LENGTH_SHORT).show();
                        } else {
                            Snackbar.make(snackView, "Error!", Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Only an error without a message produces a snackbar; an error that
                        // carries a message just closes the dialog.
                        pd.hide();

                        if (volleyError.getMessage() == null) {
                            Snackbar.make(snackView, "Invalid Credintial", Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
                // The first attempt waits 5000 ms. With Volley's default of one retry and a
                // backoff multiplier of 1, the timeout grows to 10000 ms for the retry.
                int socketTimeout = 5000;// 5 seconds
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

                jsonObjectRequest.setRetryPolicy(policy);
                requestQueue.add(jsonObjectRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (email.length() == 0 && password.length() == 0) {
            Snackbar.make(snackView, "Please Enter Credential", Snackbar.LENGTH_SHORT).show();
        } else {
            // At least one field is empty, but not both, so exactly one of these two checks shows
            // a message.
            if (email.length() == 0) {
                Snackbar.make(snackView, "Please Enter Username", Snackbar.LENGTH_SHORT).show();
            }
            if (password.length() == 0) {
                Snackbar.make(snackView, "Please Enter Password", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

}
