/*
 * Signs a user in against a remote login endpoint and then opens the main screen. onCreate hides
 * the action bar, asks for location and phone-state permissions, and records whether the GPS and
 * network providers are on. If a saved logged-in flag is set, it skips straight to MainActivity;
 * otherwise it shows the form. Each tap on the login button rechecks connectivity and passes the
 * typed fields to validateUser. validateUser checks for blanks, picks an email or phone key using
 * the regex, and posts JSON through Volley. When the reply holds a token, the token and its
 * decoded payload are saved through SaveSharedPreference and the logged-in flag is set before
 * MainActivity starts.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.config.Config;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    protected LocationManager locationManager;
    /**
     * The provider flags are read once in onCreate, and the shown code never refreshes them.
     */
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;

    EditText username, password;
    Button loginButton;
    ProgressDialog pd;
    RelativeLayout loginform;
    SharedPreferences sharedPreferences;

    /**
     * Set in onCreate, then overwritten on every login tap before it is read.
     */
    boolean isConnected;

    public GpsLocationService locationService;

    /**
     * The local part allows letters, digits and ._%+-, followed by an @ and a domain of letters,
     * digits, dots and hyphens, ending in a dot and 2 to 6 letters. CASE_INSENSITIVE lets the A-Z
     * ranges match lowercase as well.
     */
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    public static boolean validate(final String emailId) {

        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailId);
        return matcher.find();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // getSupportActionBar() returns null when the theme has no action bar. The catch absorbs
        // the resulting exception so the screen still loads.
        try {
            this.getSupportActionBar().hide();
        } catch (NullPointerException e) {

        }

        // The request is made only when neither fine nor coarse location is granted; holding
        // either one skips it.
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
        }

        // Phone-state permission is asked for separately under code 225, so two permission dialogs
        // can appear on first launch.
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, 225);
        }

        locationManager = (LocationManager) this.getApplicationContext().getSystemService(LOCATION_SERVICE);

        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        loginform = (RelativeLayout) findViewById(R.id.loginform);

        pd = new ProgressDialog(LoginActivity.this);

        loginButton = (Button) findViewById(R.id.login);

        // A stored logged-in flag skips the form: MainActivity starts and this activity finishes.
        // finish() does not end onCreate, so the lines below still run.
        boolean loggedStatus = SaveSharedPreference.getLoggedStatus(this.getApplicationContext());
        if (loggedStatus == true) {
            startActivity(new Intent(this.getApplicationContext(), MainActivity.class));
            finish();
        } else {
            loginform.setVisibility(View.VISIBLE);
        }

        ConnectivityManager cm = (ConnectivityManager) this.getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // isConnectedOrConnecting also counts a link that is still being set up as connected.
        isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();


        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isConnected is taken again on each click, so a connection gained or lost after
                // launch is seen.
                NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
                isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
                if ((isConnected)) {
                    validateUser(username.getText().toString(), password.getText().toString());
                } else {
                    Snackbar snackbar = Snackbar.make(loginform, "Please Check for internet connection", Snackbar.LENGTH_SHORT);
                    snackbar.show();

                }
            }
        });


    }

    private void validateUser(String user_entered, String password_entered) {

        // Both fields must be non-empty before anything is sent. The two else branches below
        // report which one is blank.
        if (user_entered.length() > 0 && password_entered.length() > 0) {
            pd.setMessage("Signing In . . .");
            pd.show();
            try {
                // A new request queue is created for each login attempt.
                RequestQueue queue = Volley.newRequestQueue(this);

                JSONObject postParams = new JSONObject();

                // The identifier is sent under emailid when it matches the email pattern and under
                // ph_num otherwise. Anything that is not a valid email, such as "9876543210", is
                // therefore sent as a phone number.
                if (validate(user_entered)) {
                    postParams.put("emailid", user_entered);
                } else {
                    postParams.put("ph_num", user_entered);
                }

                postParams.put("psd", password_entered);


                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Config.LOGIN_URL, postParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                pd.hide();

                                // The reply is judged only by its keys. No token with a message
                                // means a credential failure, no token and no message means a
                                // generic error, and any token counts as success.
                                if (!response.has("token")) {

                                    if (response.has("message")) {
                                        Snackbar snackbar = Snackbar.make(loginform, "Invalid Credintial", Snackbar.LENGTH_SHORT);
                                        snackbar.show();
                                    } else {
                                        Snackbar snackbar = Snackbar.make(loginform, "Error!", Snackbar.LENGTH_SHORT);
                                        snackbar.show();
                                    }
                                } else {
                                    Snackbar snackbar = Snackbar.make(loginform, "Login Successfull", Snackbar.LENGTH_SHORT);
                                    snackbar.show();

                                    try {
                                        // The raw token is stored first, so it stays saved even if
                                        // decoding its payload below fails.
                                        SaveSharedPreference.setToken(getApplicationContext(), response.getString("token"));
                                        // The token's middle section carries the user data
                                        String jwttoken = response.getString("token").split("\\.")[1];
                                        // The payload's URL-safe '-' and '_' are read as '+' and
                                        // '/', so Base64.DEFAULT decodes either alphabet, and the
                                        // resulting text is both parsed into datas and saved
                                        // verbatim as the user data session.
                                        String userData = new String(android.util.Base64.decode(jwttoken.replace('-', '+').replace('_', '/'), Base64.DEFAULT));
                                        // If the decoded payload is not valid JSON, parsing throws
                                        // here, before the logged-in flag is set or MainActivity
                                        // starts. The user then stays on the form and sees "Json
                                        // not converted".
                                        JSONObject datas = new JSONObject(userData);

                                        SaveSharedPreference.setLoggedIn(getApplicationContext(), true);
                                        SaveSharedPreference.setUserDataSession(getApplicationContext(), userData);
                                        Intent stocks = new Intent(getApplicationContext(), MainActivity.class);
                                        // Starting an activity from the application context needs
                                        // FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP removes any activities
                                        // above an existing MainActivity in that task. This
                                        // activity is not finished here.
                                        stocks.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(stocks);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        snackbar = Snackbar.make(loginform, "Json not converted", Snackbar.LENGTH_SHORT);
                                        snackbar.show();

                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pd.hide();
                        // Only a VolleyError without a message shows the invalid-credential
                        // snackbar. Errors that carry a message just hide the dialog, with no
                        // feedback.
                        if (error.getMessage() == null) {
                            Snackbar snackbar = Snackbar.make(loginform, "Invalid Credintial", Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }
                    }
                });


                // Each attempt waits 5000 ms, and one retry is allowed. The default backoff
                // multiplier lengthens the timeout for that retry.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                queue.add(jsonObjectRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (user_entered.length() == 0 && password_entered.length() == 0) {
            Snackbar snackbar = Snackbar.make(loginform, "Please Enter Credential", Snackbar.LENGTH_SHORT);
            snackbar.show();
        } else {
            if (user_entered.length() == 0) {
                Snackbar snackbar = Snackbar.make(loginform, "Please Enter Username", Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
            if (password_entered.length() == 0) {
                Snackbar snackbar = Snackbar.make(loginform, "Please Enter Password", Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
        }


    }


}
