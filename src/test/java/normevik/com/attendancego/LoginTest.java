/*
 * Robolectric tests of logging in from SplashScreen and LoginActivity. Each test calls
 * Host.server() or Host.logIn() first so the server runs before the app reads its config. submit
 * fills the username and password fields and clicks login; mainActivityStarted then waits until
 * the screen has started an activity and checks it is MainActivity; expect waits for a message and
 * lets it time out. Failed attempts are checked by the message shown, by no started activity and
 * by the logged-in flag staying false.
 */
package normevik.com.attendancego;

import static normevik.com.attendancego.Host.waitFor;
import static normevik.com.attendancego.Host.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** The message shows, then times out and goes, so that the next one shows at once. */
    private static void expect(Activity activity, String message) {
        waitForText(activity, message);
        // Two seconds of looper time let the message's timeout run; the assertion checks it has
        // gone, so the next expect cannot match a leftover.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(Host.texts(activity).contains(message));
    }

    private static SplashScreen loginForm() {
        Host.grantPermissions();
        // Built from an explicit intent, unlike setupActivity, so the splash screen receives the
        // logout extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class).putExtra("logout", 100);
        return Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
    }

    private static void submit(Activity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
    }

    private static Intent mainActivityStarted(Activity activity) {
        // peekNextStartedActivity leaves the intent queued; getNextStartedActivity then takes it,
        // so a later call sees only later starts.
        waitFor("MainActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void logsInByEmailOrPhoneAndOpensHome() throws Exception {
        Host.server();
        SplashScreen splash = loginForm();

        submit(splash, Host.server().userEmail(), Host.server().userPassword());
        Intent started = mainActivityStarted(splash);

        Context app = RuntimeEnvironment.getApplication();
        assertTrue(SaveSharedPreference.getLoggedStatus(app));
        // The token has three dot-separated parts, as a JWT does; Host.logIn stores its decoded
        // middle part as the session, which is why the session JSON carries the user's _id.
        assertEquals(3, SaveSharedPreference.getToken(app).split("\\.").length);
        JSONObject user = new JSONObject(SaveSharedPreference.getUserDataSession(app));
        assertEquals(Host.server().userId(), user.getString("_id"));
        assertEquals("Ravi", user.getString("fn"));
        // MainActivity is built from the very intent the login started; the wait for loading to
        // end keeps Home's replies from arriving after the test has moved on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ScheduleListWithStatus);
        waitFor("Home to load", () -> !Host.dialogTexts().contains("Loading Schedules. . ."));

        // Clearing the saved session lets a fresh splash screen show the form again, so the same
        // user can log in by phone.
        SaveSharedPreference.clearEditor(app);
        SplashScreen byPhone = loginForm();
        submit(byPhone, Host.server().userPhone(), Host.server().userPassword());
        mainActivityStarted(byPhone);
        assertTrue(SaveSharedPreference.getLoggedStatus(app));
    }

    @Test
    public void refusesAWrongPasswordAndEmptyFields() {
        Host.server();
        SplashScreen splash = loginForm();

        submit(splash, Host.server().userEmail(), "wrong-password");
        // Four failed attempts in a row: wrong password, both fields empty, password empty,
        // username empty, each with its own message.
        expect(splash, "Invalid Credintial");
        submit(splash, "", "");
        expect(splash, "Please Enter Credential");
        submit(splash, Host.server().userEmail(), "");
        expect(splash, "Please Enter Password");
        submit(splash, "", Host.server().userPassword());
        expect(splash, "Please Enter Username");
        // None of the four attempts started an activity or set the logged-in flag.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(SaveSharedPreference.getLoggedStatus(splash));
    }

    @Test
    public void logsInAUserWhoseTokenIsInTheUrlSafeAlphabet() throws Exception {
        Host.server();
        Context app = RuntimeEnvironment.getApplication();
        SplashScreen splash = loginForm();

        // The second seeded user's name puts a '-' in the token's payload.
        submit(splash, "sneha.kulkarni@example.com", "Drop@2024");
        mainActivityStarted(splash);
        // The payload part contains '-', a character of URL-safe Base64 only, yet the stored
        // session still decodes to the second user's id.
        assertTrue(SaveSharedPreference.getToken(app).split("\\.")[1].contains("-"));
        assertEquals("64b7f0c2a1e4d3b2c1a00002", new JSONObject(SaveSharedPreference.getUserDataSession(app)).getString("_id"));

        SaveSharedPreference.clearEditor(app);
        // The same user, logged in by phone from LoginActivity after the session is cleared.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        submit(login, "9876543211", "Drop@2024");
        mainActivityStarted(login);
        assertEquals("64b7f0c2a1e4d3b2c1a00002", new JSONObject(SaveSharedPreference.getUserDataSession(app)).getString("_id"));
    }

    @Test
    public void asksForTheInternetWhenOfflineAndLogsInOnceOnline() {
        Host.server();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection; the earlier value is kept to
        // restore it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashScreen splash = loginForm();
        // Both screens are opened while offline, and both must refuse with the same message.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);

        submit(splash, Host.server().userEmail(), Host.server().userPassword());
        expect(splash, "Please Check for internet connection");
        assertNull(shadowOf(splash).getNextStartedActivity());
        submit(login, Host.server().userEmail(), Host.server().userPassword());
        expect(login, "Please Check for internet connection");

        // The connection comes back while both screens are open.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The same open screens are used again, without being recreated.
        submit(splash, Host.server().userEmail(), Host.server().userPassword());
        mainActivityStarted(splash);
        submit(login, Host.server().userPhone(), Host.server().userPassword());
        mainActivityStarted(login);
    }

    @Test
    public void loginActivityShowsTheFormAndLogsInByPhone() {
        Host.server();
        Host.grantPermissions();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // With no saved session the form is visible.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginform).getVisibility());

        submit(login, Host.server().userPhone(), Host.server().userPassword());
        mainActivityStarted(login);
        assertTrue(SaveSharedPreference.getLoggedStatus(login));
    }

    @Test
    public void loginActivityGoesStraightToMainWhenLoggedIn() throws Exception {
        // logIn saves the token and the logged-in flag, so the screen skips the form, hides it and
        // starts MainActivity at once.
        Host.logIn();
        Host.grantPermissions();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);

        mainActivityStarted(login);
        assertEquals(View.GONE, login.findViewById(R.id.loginform).getVisibility());
    }
}
