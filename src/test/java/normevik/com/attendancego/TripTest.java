/*
 * Walks one trip of the morning schedule through the app as the crew works it: starting the
 * pick-up from Home, resuming it on the RFID screen, scanning cards, completing the pick-up,
 * starting and ending the drop, and canceling. Each test starts and ends with retireTrips(), so no
 * earlier trip on the shared StandIn server shows today. Each test makes its trip on the server
 * with trip() and reaches the screen through clickSchedule() or resume(). These open MainActivity
 * once and afterwards return Home from the menu. startedServices() and stoppedGps() drain
 * Robolectric's service queues, so each call sees only what happened since the previous one.
 */
package normevik.com.attendancego;

import static normevik.com.attendancego.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

/** A trip from start to end, each step from Home as the crew goes through it. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {

    /**
     * NAME is the text that the MORNING schedule's row and the RFID screen's action bar show.
     */
    static final String MORNING = "64b7f0c2a1e4d3b2c1a0d001", NAME = "Kothrud Morning Pick-up";

    /**
     * JUnit builds a new instance for each test, so these fields start empty every time.
     */
    Application app;
    /**
     * Null until the first clickSchedule() or until a test opens Home itself; clickSchedule() uses
     * null to tell whether to open the activity.
     */
    MainActivity activity;
    /** The text of every snackbar shown, as it is added to the screen (the next one may replace it at once). */
    final List<String> snackbars = new ArrayList<>();

    @Before
    public void loggedInWithNoTripToday() throws Exception {
        Host.logIn();
        Host.grantPermissions();
        // Home's bus animations repeat for ever: Robolectric's own runner of them would keep the looper busy for ever.
        ShadowView.setUseRealViewAnimations(true);
        app = RuntimeEnvironment.getApplication();
        retireTrips();
    }

    @After
    public void done() throws Exception {
        ShadowView.setUseRealViewAnimations(false);
        // Run again afterwards so that this class's trips do not show in later test classes.
        retireTrips();
    }

    static void retireTrips() throws Exception {
        // The stand-in is shared by every test of this JVM: take earlier trips out of today's lists.
        for (JsonElement e : Host.server().trips()) {
            JsonObject t = e.getAsJsonObject();
            // Setting status false removes the trip from liveTrips(). Legs still at START become
            // CANCELED, and ended legs are left alone.
            JSONObject edit = new JSONObject().put("_id", t.get("_id").getAsString()).put("status", false);
            for (String leg : new String[]{"pickup", "drop"}) {
                // A null leg is skipped first, because getAsString on a JSON null throws.
                if (!t.get(leg).isJsonNull() && t.get(leg).getAsString().equals("START")) edit.put(leg, "CANCELED");
            }
            Host.post(Host.server().attendanceBase() + "/schoolTrip/edit", edit.toString());
        }
    }

    @Test
    public void startPickUpAsksForGpsWithoutAFixThenStartsTheTripAndOrdersTheStopsFromTheFix() throws Exception {
        // A send_lat of 0 counts as no fix, so Start asks for GPS instead of making a trip.
        GpsLocationService.send_lat = 0;
        clickSchedule("Trip Yet To Start");
        CustomDialogClass dialog = (CustomDialogClass) ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.startBtnDia));
        snackbar("Please Check For GPS !");
        assertEquals("Please Check For GPS", shadowOf(dialog.speechStartPickUp).getLastSpokenText());
        List<Intent> started = startedServices();
        // The failed start still starts GpsLocationService once, but makes no trip on the server.
        assertEquals(1, started.size());
        assertEquals(0, liveTrips().size());

        // The started service takes the device's fix; the next Start uses it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        Robolectric.buildService(GpsLocationService.class, started.get(0)).create().startCommand(0, 1);
        Host.giveLocation(18.475, 73.83);
        // The service stores its fix in static fields; the test polls until send_lat holds the
        // given latitude.
        waitFor("the fix", () -> GpsLocationService.send_lat == 18.475);
        clickSchedule("Trip Yet To Start");
        dialog = (CustomDialogClass) ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.startBtnDia));
        RFIDFragment rfid = waitForRfidScreen();
        JsonObject trip = onlyTrip();
        assertEquals("START", trip.get("pickup").getAsString());
        assertEquals(trip.get("_id").getAsString(), rfid.tripId);
        assertEquals("Pickup started", shadowOf(dialog.speechStartPickUp).getLastSpokenText());
        assertEquals(1, startedServices().size());
        assertEquals(NAME, activity.getSupportActionBar().getTitle());
        // These two buttons mark the RFID screen's pick-up mode.
        assertTrue(Host.texts(activity).containsAll(List.of("Pick-up Completed", "Manual On-Boarding")));
        // The start fix is saved under the schedule id, so the route sort can start from it.
        assertTrue(SaveSharedPreference.getLatLng(app).contains(MORNING + "=18.475,73.83"));

        // This snackbar follows the stop order being written, so the order read below is complete.
        snackbar("Employee POI Details Updated");
        List<String> order = new ArrayList<>();
        for (JsonElement stop : Host.server().routeIndex(trip.get("_id").getAsString())) {
            order.add(stop.getAsJsonObject().get("studentName").getAsString());
        }
        // Nearest first from the fix, south of Karve Nagar: not the route's own order.
        assertEquals(List.of("Karve Nagar", "Kothrud Depot", "Nal Stop, Erandwane", "Deccan Gymkhana"), order);
    }

    @Test
    public void aRunningPickUpResumesWithTrackingOnItsRfidScreen() throws Exception {
        String tripId = trip("START", null);
        RFIDFragment rfid = resume("Pick-Up Ongoing");
        assertEquals(tripId, rfid.tripId);
        assertEquals(1, startedServices().size());
        assertEquals(NAME, activity.getSupportActionBar().getTitle());
        assertTrue(Host.texts(activity).containsAll(List.of("Pick-up Completed", "Manual On-Boarding")));
    }

    @Test
    public void aScannedCardBoardsItsStudentAndAnUnknownOneIsRefused() throws Exception {
        String tripId = trip("START", null);
        RFIDFragment rfid = resume("Pick-Up Ongoing");
        // Taken before the scan, so the final wait lets the queues the scan starts finish.
        long threads = Host.volleyThreads();
        scan(rfid, "0004518721");
        waitFor("the student card", () -> activity.getSupportFragmentManager().findFragmentById(R.id.details_container) != null);
        View card = activity.getSupportFragmentManager().findFragmentById(R.id.details_container).getView();
        assertEquals(List.of("Aarav Vijay", "", "Kothrud Depot", "Employee Onboarded"), Host.texts(card));
        ImageView photo = card.findViewById(R.id.student_img);
        // Waits until the image is something other than the R.drawable.giphy placeholder, meaning
        // the photo has loaded.
        waitFor("the photo", () -> photo.getDrawable() != null && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.giphy);
        JsonObject record = Host.server().attendance().get(0).getAsJsonObject();
        assertEquals(tripId, record.get("schoolTrip").getAsString());
        assertEquals("IN", record.get("statusType").getAsString());
        // The counters update after the card shows, so the test polls for them.
        waitFor("the counters", () -> text(R.id.onboard).equals("1"));
        assertEquals("5", text(R.id.absent));
        assertEquals("0", text(R.id.deboard));
        waitFor("the scan's queues to stop", () -> Host.volleyThreads() <= threads);

        // An unknown card is refused with a toast and adds no attendance record.
        scan(rfid, "9999999999");
        waitFor("the refusal", () -> "Incorrect rfid... Please Scan Again...".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Host.server().attendance().size());

        // Back returns Home, where the trip still reads as ongoing.
        rfid.getView().findViewById(R.id.back_to_schedudeule).performClick();
        waitFor("Home", () -> status(NAME) != null);
        assertEquals("Pick-Up Ongoing", status(NAME));
    }

    @Test
    public void completingThePickUpEndsOnlyThatLegAndHomeOffersTheDrop() throws Exception {
        trip("START", null);
        HashMap<String, String> start = new HashMap<>();
        start.put(MORNING, "18.475,73.83");
        // Stands in for what the pick-up's start saved, so completing the pick-up can be seen to
        // remove it.
        SaveSharedPreference.setLatLng(app, start);
        RFIDFragment rfid = resume("Pick-Up Ongoing");
        // Discards the service start from resuming; only the stop is checked in this test.
        startedServices();
        rfid.getView().findViewById(R.id.trip_status_btn).performClick();
        assertTrue(Host.dialogTexts().contains("Is Pick-Up Completed?"));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.pickCompBtn));
        snackbar("Trip status changed");
        // Completing the pick-up removes the schedule's saved start point.
        assertFalse(SaveSharedPreference.getLatLng(app).contains(MORNING));
        JsonObject trip = onlyTrip();
        assertEquals("END", trip.get("pickup").getAsString());
        // The drop stays null: completing the pick-up leaves the drop leg alone.
        assertTrue(trip.get("drop").isJsonNull());
        assertTrue(stoppedGps());
        waitFor("Home", () -> status(NAME) != null);
        assertEquals("Pick-Up Completed", status(NAME));
    }

    @Test
    public void startingTheDropFromHomeOpensTheRfidScreenInDropMode() throws Exception {
        trip("END", null);
        // What the pick-up's start left on the device.
        HashMap<String, String> start = new HashMap<>();
        start.put(MORNING, "18.475,73.83");
        SaveSharedPreference.setLatLng(app, start);
        // The drop starts from a new fix, and its position replaces the pick-up's saved one.
        Host.giveLocation(18.5, 73.85);
        clickSchedule("Pick-Up Completed");
        DropCustomDialogClass dialog = (DropCustomDialogClass) ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.startBtnDia));
        waitForRfidScreen();
        assertEquals("START", onlyTrip().get("drop").getAsString());
        assertEquals("Drop started", shadowOf(dialog.speechDropStart).getLastSpokenText());
        assertEquals(1, startedServices().size());
        assertTrue(Host.texts(activity).containsAll(List.of("End Trip", "Manual De-Boarding")));
        // Where the drop started, for the route sort to start from.
        assertTrue(SaveSharedPreference.getLatLng(app).contains(MORNING + "=18.5,73.85"));
    }

    @Test
    public void theDropDialogShowsTheEmployeeTabsItIsHanded() throws Exception {
        String tripId = trip("END", null);
        activity = Host.openMain();
        // The tabs fragment is built by hand with a "dropStarted" array, to show the dialog opens
        // exactly the fragment it is given.
        MainTabFragment tabs = new MainTabFragment();
        tabs.setArguments(new Bundle());
        tabs.getArguments().putStringArray("dropStarted", new String[]{MORNING, tripId, "OUT", "3", "false", "", NAME});
        new DropCustomDialogClass(activity, tabs, activity.getSupportFragmentManager(),
                new JSONObject().put("_id", tripId).put("drop", "START")).show();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.startBtnDia));
        // Identity, not type: the screen has to be the very instance handed to the dialog.
        waitFor("the employee tabs", () -> current() == tabs);
        assertEquals("START", onlyTrip().get("drop").getAsString());
    }

    @Test
    public void endingTheTripEndsTheDropAndTheScheduleLeavesHome() throws Exception {
        trip("END", "START");
        // With the drop at START, the row still reads "Pick-Up Ongoing", and resuming opens the
        // RFID screen in drop mode.
        RFIDFragment rfid = resume("Pick-Up Ongoing");
        rfid.getView().findViewById(R.id.trip_status_btn).performClick();
        assertTrue(Host.dialogTexts().contains("Is Drop Completed?"));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.pickCompBtn));
        snackbar("Trip status changed");
        JsonObject trip = onlyTrip();
        assertEquals("END", trip.get("drop").getAsString());
        assertEquals("END", trip.get("pickup").getAsString());
        // The ended schedule leaves Home, so the test waits on the other schedule's row to know
        // Home has loaded.
        waitFor("Home", () -> status("Aundh Afternoon Drop") != null);
        assertEquals(null, status(NAME));
    }

    @Test
    public void cancelingTheRunningPickUpReturnsHomeShowingItCanceled() throws Exception {
        trip("START", null);
        RFIDFragment rfid = resume("Pick-Up Ongoing");
        startedServices();
        rfid.getView().findViewById(R.id.cancel_trip).performClick();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancelTripBtnDia));
        snackbar("Trip Canceled");
        JsonObject trip = onlyTrip();
        assertEquals("CANCELED", trip.get("pickup").getAsString());
        // The end time sent is the RFID fragment's own dateISO.
        assertEquals(rfid.dateISO, trip.get("endTime").getAsString());
        assertTrue(stoppedGps());
        waitFor("Home", () -> status(NAME) != null);
        assertEquals("Pick-up Canceled", status(NAME));
    }

    // ---------------------------------------------------------------- helpers

    /** A trip of the morning schedule made on the stand-in as the app makes it, its legs set after. */
    String trip(String pickup, String drop) throws Exception {
        String base = Host.server().attendanceBase();
        // The trip is made first with pickup START, as the app makes it, and the next edit sets
        // the wanted legs.
        String id = new JSONObject(Host.post(base + "/schoolTrip/add",
                new JSONObject().put("ScheduleSchool", MORNING).put("pickup", "START").toString())).getString("_id");
        // JSONObject.NULL sends an explicit null. put with plain null would drop the key from the
        // JSON object.
        Host.post(base + "/schoolTrip/edit", new JSONObject().put("_id", id).put("pickup", pickup).put("drop", drop == null ? JSONObject.NULL : drop).toString());
        return id;
    }

    List<JsonObject> liveTrips() {
        List<JsonObject> live = new ArrayList<>();
        for (JsonElement e : Host.server().trips()) {
            if (e.getAsJsonObject().get("status").getAsBoolean()) live.add(e.getAsJsonObject());
        }
        return live;
    }

    JsonObject onlyTrip() {
        List<JsonObject> live = liveTrips();
        // More than one live trip fails here, which catches trips left over from earlier tests.
        assertEquals(1, live.size());
        return live.get(0);
    }

    /** Home with the morning schedule in the given state, then a tap on it. */
    void clickSchedule(String state) {
        if (activity == null) {
            // The first call opens Home and listens for views added to the content root. That is
            // how snackbars show up, so their texts are kept even after they are gone.
            activity = Robolectric.setupActivity(MainActivity.class);
            ((ViewGroup) activity.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    snackbars.addAll(Host.texts(child));
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });
        } else {
            // Later calls reopen Home from the menu, so its list loads again.
            shadowOf(activity).clickMenuItem(R.id.nav_home);
        }
        // Polls until the row's status shows the expected state, then taps that row.
        waitFor("Home showing " + state, () -> state.equals(status(NAME)));
        row(NAME).performClick();
    }

    RFIDFragment resume(String state) {
        clickSchedule(state);
        return waitForRfidScreen();
    }

    RFIDFragment waitForRfidScreen() {
        // The fragment's view must exist too, since tests go straight on to find views in it.
        waitFor("the RFID screen", () -> current() instanceof RFIDFragment && current().getView() != null);
        return (RFIDFragment) current();
    }

    Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    View row(String name) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.schedule_with_status_rc);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.schedule_name_with_status)).getText().toString())) return row;
        }
        return null;
    }

    String status(String name) {
        // Returns null unless Home is the current fragment, so a waitFor on status keeps polling
        // through screen changes.
        View row = current() instanceof ScheduleListWithStatus ? row(name) : null;
        return row == null ? null : ((TextView) row.findViewById(R.id.current_trip_status)).getText().toString();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void snackbar(String text) {
        waitFor("snackbar " + text, () -> snackbars.contains(text));
    }

    /**
     * A tap once the screen's snackbars are gone, as a crew member takes a moment: a snackbar shown while another
     * still is waits its turn, and the Home that a reply opens puts its own in that turn.
     */
    void tap(View button) {
        // Three seconds of looper time let the snackbars already queued finish before the button
        // is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        button.performClick();
    }

    void scan(RFIDFragment rfid, String code) {
        EditText input = rfid.getView().findViewById(R.id.rfid_input);
        input.setText(code);
        // A full ENTER press, down then up, submits the typed code the way a scanner would.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** The GpsLocationService starts recorded since the last call. */
    List<Intent> startedServices() {
        List<Intent> gps = new ArrayList<>();
        // Every recorded start is drained; starts of other services are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(GpsLocationService.class.getName())) gps.add(i);
        }
        return gps;
    }

    boolean stoppedGps() {
        // Returns at the first GpsLocationService stop; any stops after it stay queued for the
        // next call.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            if (i.getComponent().getClassName().equals(GpsLocationService.class.getName())) return true;
        }
        return false;
    }
}
