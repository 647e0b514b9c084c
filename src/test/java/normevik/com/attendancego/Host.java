package normevik.com.attendancego;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/**
 * The host's part in the tests: the stand-in servers (one per JVM class loader, started before the
 * app's Config is read), a logged-in session, and waiting for replies that the app's background
 * threads deliver to the main looper.
 */
final class Host {

    /**
     * One per class loader; every test in it shares the same server and addresses.
     */
    private static StandIn server;
    private static Application application;

    /** The stand-in; every test calls this (or logIn) first. */
    static synchronized StandIn server() {
        if (server == null) {
            server = StandIn.start();
            // Set once, on first start, so the app's Config reads these addresses from the first
            // test on.
            server.setSystemProperties();
        }
        // Robolectric gives each test a new Application; a change marks a new test, so snackbar
        // state is reset.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            forgetEarlierSnackbars();
        }
        return server;
    }

    /**
     * A new test: the support library's SnackbarManager, a singleton that Robolectric does not reset,
     * would keep the last test's snackbar as shown, its timeout gone with the old looper's messages,
     * and so never show another.
     */
    private static void forgetEarlierSnackbars() {
        try {
            Class<?> manager = Class.forName("android.support.design.widget.SnackbarManager");
            Method instance = manager.getDeclaredMethod("getInstance");
            instance.setAccessible(true);
            for (String name : new String[]{"mCurrentSnackbar", "mNextSnackbar"}) {
                Field field = manager.getDeclaredField(name);
                field.setAccessible(true);
                // getInstance() is static, hence invoke(null); both the shown and the queued
                // snackbar are cleared.
                field.set(instance.invoke(null), null);
            }
        } catch (ReflectiveOperationException e) {
            // A renamed class or field fails the test at once, instead of snackbars silently never
            // showing.
            throw new AssertionError(e);
        }
    }

    /** Logs the seeded user in on the stand-in and keeps the session as the login screen does. */
    static void logIn() throws Exception {
        JSONObject body = new JSONObject().put("emailid", server().userEmail()).put("psd", server().userPassword());
        String token = new JSONObject(post(server().attendanceBase() + "/user/login", body.toString())).getString("token");
        Context context = RuntimeEnvironment.getApplication();
        SaveSharedPreference.setToken(context, token);
        SaveSharedPreference.setLoggedIn(context, true);
        // The token's middle dot-separated part decodes to the user JSON, whose _id the app reads.
        SaveSharedPreference.setUserDataSession(context, new String(Base64.decode(token.split("\\.")[1], Base64.DEFAULT)));
    }

    static String post(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Sent as the raw saved token, with no scheme prefix.
        connection.setRequestProperty("Authorization", SaveSharedPreference.getToken(RuntimeEnvironment.getApplication()));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on a 4xx or 5xx reply, so a failing call fails the test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper, its clock going on, until the condition holds; fails after ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock deadline: replies come from real threads, so looper time alone cannot bound
        // the wait.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Advancing looper time runs posted replies and due timers, such as snackbar timeouts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // Gives the app's network threads real time to answer before the next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of every shown TextView (buttons, snackbars and dialogs included) of the activity's window. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the dialog shown last. */
    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty when no dialog was shown or the last one is dismissed.
        return dialog == null || !dialog.isShowing() ? new ArrayList<String>() : texts(dialog.getWindow().getDecorView());
    }

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
    }

    /** A location fix from the device's GPS and network providers. */
    static void giveLocation(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers get the same fix, so code listening to either one receives it.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(location);
        }
    }

    /** Volley's dispatcher threads alive: each request queue runs its own until it is stopped. */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher || t instanceof com.android.volley.CacheDispatcher).count();
    }

    /** MainActivity once Home has loaded (leaving Home before its replies arrive makes it throw on them). */
    static MainActivity openMain() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor("Home to load", () -> !dialogTexts().contains("Loading Schedules. . ."));
        return main;
    }

    static void waitForText(Activity activity, String text) {
        waitFor("\"" + text + "\" on screen", () -> texts(activity).contains(text));
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field shows its hint, so the hint is collected; with no hint, the empty
            // text is.
            CharSequence shown = textView.getText().length() > 0 || textView.getHint() == null ? textView.getText() : textView.getHint();
            texts.add(shown.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private Host() {
    }
}
