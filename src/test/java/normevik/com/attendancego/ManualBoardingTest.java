/*
 * Robolectric tests that drive the manual boarding screen, reached from the RFID screen, against
 * the server returned by Host.server(). Each test calls startTrip, which logs in, creates a
 * running trip on the server and fills args and before. It then calls open, which builds
 * MainActivity, hosts an RFIDFragment carrying args, and clicks its manual link. Because activity,
 * tripId and args are shared fields set by those two steps, startTrip must run before record and
 * open. The helpers list, row, recordedTab and names look up the RecyclerViews currently shown
 * each time they are called, so they only work after open.
 */
package normevik.com.attendancego;

import static normevik.com.attendancego.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import normevik.com.attendancego.adapter.StudentBoardAdapter;
import normevik.com.attendancego.adapter.StudentListAdapter;
import normevik.com.attendancego.pojo.studentboard.StudentBoardPojo;
import normevik.com.attendancego.pojo.studentlist.StudentListPojo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Manual boarding (RFID screen -> "Manual On-Boarding" / "Manual De-Boarding"): the list of those
 * still to record, the recorded tab, boarding by OTP, deboarding, a person's details, back, cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualBoardingTest {

    /**
     * Schedule ids: startTrip posts MORNING for a pick-up and AFTERNOON for a drop as the trip's
     * ScheduleSchool, and puts the same id in args[0].
     */
    static final String MORNING = "64b7f0c2a1e4d3b2c1a0d001";
    static final String AFTERNOON = "64b7f0c2a1e4d3b2c1a0d002";

    /**
     * Set by open; until then list(), row() and recordedTab() would fail.
     */
    MainActivity activity;
    /**
     * The _id returned by /schoolTrip/add in startTrip; record() links attendance to it and trip()
     * finds the server's trip by it.
     */
    String tripId;
    /**
     * startTrip fills only the front slots (0 schedule, 1 trip id, 2 "IN" or "OUT"), and every
     * slot after its array stays null.
     */
    String[] args = new String[20]; // the RFID screen's arguments, built as ScheduleWithStatusAdapter builds them
    /**
     * Taken after the trip is created but before any record() call, so size() - before counts
     * records added by the screen and by record().
     */
    int before; // attendance records before the test

    @Test
    public void listsThoseStillToBoardByFirstNameAndTheRecordedInTheOtherTab() throws Exception {
        // Aarav's card is recorded IN before the screen opens, so he must leave the to-board list
        // and appear only in the recorded tab.
        startTrip(false);
        record("0004518721", "IN"); // Aarav
        open("Manual On-Boarding");

        // Only the first four shown names are compared, in ascending first-name order: Diya,
        // Ishita, Kabir, Meera.
        assertEquals(Arrays.asList("Diya Sameer Bhide", "Ishita Rahul Joshi", "Kabir Anil Patil", "Meera Sunil Kulkarni"),
                names(list()).subList(0, 4));
        // The adapter's count is checked separately from the laid-out rows: five people are still
        // to board.
        assertEquals(5, list().getAdapter().getItemCount());
        // Each laid-out row must carry exactly one "On-Board Employee" label, so a row missing the
        // label or showing it twice breaks the equality.
        assertEquals(list().getChildCount(), Collections.frequency(Host.texts(list()), "On-Board Employee"));
        assertEquals(Arrays.asList("Aarav Vijay Deshmukh"), recordedTab());
    }

    @Test
    public void boardsByOtpOnAPickUpAndRefusesAWrongOrShortOtp() throws Exception {
        startTrip(false);
        open("Manual On-Boarding");

        // "48" is too short and is refused before any check against the server; "1234" is the
        // right length but wrong; "4821" is accepted.
        submitOtp("Aarav Vijay Deshmukh", "48");
        Host.waitForText(activity, "Please Enter valid OTP");
        // As a crew member would, each try waits for the last message to go: a snackbar queued behind another can be lost
        waitFor("the message to go", () -> !Host.texts(activity).contains("Please Enter valid OTP"));
        submitOtp("Aarav Vijay Deshmukh", "1234");
        Host.waitForText(activity, "OTP does not matched");
        // A wrong OTP must add no attendance record.
        assertEquals(0, Host.server().attendance().size() - before);
        waitFor("the message to go", () -> !Host.texts(activity).contains("OTP does not matched"));

        submitOtp("Aarav Vijay Deshmukh", "4821");
        Host.waitForText(activity, "Employee On-boarded");
        // The list reloads after boarding: the null and non-empty checks stop a missing or
        // still-empty list from passing the "not contains" test too early.
        waitFor("the list without Aarav", () -> list() != null && list().getChildCount() > 0
                && !Host.texts(list()).contains("Aarav Vijay Deshmukh"));
        assertEquals(Arrays.asList("Aarav Vijay Deshmukh"), recordedTab());
    }

    @Test
    public void deboardsAtOnceOnADrop() throws Exception {
        // On a drop no OTP dialog is used: clicking the row's button deboards at once.
        startTrip(true);
        open("Manual De-Boarding");

        // Baseline Volley thread count; the last wait checks that the threads started by the click
        // have gone again.
        long threads = Host.volleyThreads();
        row("Ananya Mahesh Apte").findViewById(R.id.manual_boarding).performClick();
        Host.waitForText(activity, "Employee De-boarded");
        waitFor("the list without Ananya", () -> list() != null && list().getChildCount() > 0
                && !Host.texts(list()).contains("Ananya Mahesh Apte"));
        // On a drop every shown row is labelled "De-Board Employee" instead of the on-board label.
        assertEquals(list().getChildCount(), Collections.frequency(Host.texts(list()), "De-Board Employee"));
        assertEquals(Arrays.asList("Ananya Mahesh Apte"), recordedTab());
        waitFor("every queue to stop", () -> Host.volleyThreads() <= threads);
    }

    @Test
    public void showsAPersonsDetailsAndCallsTheParentOnlyWithThePermission() throws Exception {
        startTrip(false);
        open("Manual On-Boarding");

        row("Aarav Vijay Deshmukh").findViewById(R.id.view_student_details).performClick();
        List<String> texts = Host.dialogTexts();
        // The name is matched with its trailing space, as the dialog shows it; the address, parent
        // name and number come from Aarav's record.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Aarav Vijay Deshmukh ", "Class : Grade 3-A",
                "B-12 Shantiban Society, Paud Road, Pune, Maharashtra", "Vijay Deshmukh", "9822011001")));
        View number = ShadowDialog.getLatestDialog().findViewById(R.id.std_parent_number);
        number.performClick();
        // Without the permission, clicking the parent's number starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Host.grantPermissions();
        number.performClick();
        // After Host.grantPermissions the same click starts an ACTION_CALL intent with a tel: URI
        // built from the parent's number.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9822011001", call.getDataString());

        // Someone without a parent on record
        new StudentDatailsCustomDialog(activity, new Gson().fromJson("{\"name\":{\"fname\":\"Zara\"}}", StudentListPojo.class),
                activity.getSupportFragmentManager()).show();
        // A record holding only name.fname has every other field null; the dialog must still show
        // and include the first name.
        assertTrue(Host.dialogTexts().toString().contains("Zara"));
    }

    @Test
    public void aRowBoundToSomeoneWithoutAPhotoDropsTheRowsEarlierPhoto() throws Exception {
        startTrip(false);
        open("Manual On-Boarding");
        // Rows are bound by hand to a record with a photo at index 0 and an empty record at index
        // 1, so the same holder can be rebound to each in turn.
        Gson gson = new Gson();
        // The photo URL points at the server's images path, so the image load has something to
        // fetch.
        String photo = "{\"img\":\"" + Host.server().attendanceBase() + "/images/students/aarav.png\"}";
        List<StudentListPojo> people = Arrays.asList(gson.fromJson(photo, StudentListPojo.class), new StudentListPojo());
        List<StudentBoardPojo> recorded = Arrays.asList(gson.fromJson("{\"student\":" + photo + "}", StudentBoardPojo.class), new StudentBoardPojo());
        StudentListAdapter listAdapter = new StudentListAdapter(people, activity, new String[20], null, null, args, null);
        StudentBoardAdapter recordedAdapter = new StudentBoardAdapter(recorded, activity);
        // list() only serves as the parent for inflating the holders; they are never added to it.
        StudentListAdapter.StudentListHolder row = listAdapter.onCreateViewHolder(list(), 0);
        StudentBoardAdapter.StudentBoardHolder recordedRow = recordedAdapter.onCreateViewHolder(list(), 0);
        listAdapter.onBindViewHolder(row, 0);
        recordedAdapter.onBindViewHolder(recordedRow, 0);
        ImageView image = row.itemView.findViewById(R.id.std_img_manual), recordedImage = recordedRow.itemView.findViewById(R.id.std_board_image);
        // Photos load asynchronously, so the test waits until both views hold a bitmap before
        // rebinding.
        waitFor("the photos", () -> image.getDrawable() instanceof BitmapDrawable && recordedImage.getDrawable() instanceof BitmapDrawable);
        listAdapter.onBindViewHolder(row, 1);
        recordedAdapter.onBindViewHolder(recordedRow, 1);
        // Rebinding the same holder to a record without a photo must clear the drawable, not leave
        // the previous person's photo showing.
        assertNull(image.getDrawable());
        assertNull(recordedImage.getDrawable());
    }

    @Test
    public void backGoesToTheRfidScreenOfTheSameTrip() throws Exception {
        startTrip(false);
        open("Manual On-Boarding");

        activity.findViewById(R.id.back_to_schedudeule).performClick();
        // The back button replaces the manual boarding screen in frame_container with an
        // RFIDFragment.
        waitFor("the RFID screen", () -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof RFIDFragment);
        RFIDFragment rfid = (RFIDFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // The new RFID screen gets back, under "pickupStarted", an array equal to the one open()
        // passed in.
        assertArrayEquals(args, rfid.getArguments().getStringArray("pickupStarted"));
        assertTrue(Host.texts(activity).contains("Manual On-Boarding"));
    }

    @Test
    public void cancelEndsTheRunningLegAndGoesHome() throws Exception {
        startTrip(false);
        open("Manual On-Boarding");

        activity.findViewById(R.id.cancel_trip).performClick();
        // The trip is only cancelled after cancelTripBtnDia is clicked in the confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelTripBtnDia).performClick();
        Host.waitForText(activity, "Trip Canceled");
        // The running leg here is the pick-up, so the trip's pickup field on the server becomes
        // CANCELED.
        assertEquals("CANCELED", trip().getString("pickup"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ScheduleListWithStatus);
        // Cancelling also stops GpsLocationService; it must be the next service recorded as
        // stopped.
        assertEquals(GpsLocationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /** A running pick-up leg of the morning schedule, or a running drop leg of the afternoon one, made as the app makes it. */
    void startTrip(boolean drop) throws Exception {
        Host.logIn();
        ShadowChoreographer.setPaused(true); // Home's bus runs an endless animation: frames only as the clock goes on
        String schedule = drop ? AFTERNOON : MORNING;
        // Creates the trip with pickup START; the reply's _id becomes tripId.
        tripId = new JSONObject(Host.post(Host.server().attendanceBase() + "/schoolTrip/add", new JSONObject().put("ScheduleSchool", schedule)
                .put("pickup", "START").put("startTime", "2024-01-01T08:00:00.000Z").toString())).getString("_id");
        if (drop) {
            // A drop trip is first made as a pick-up and then edited so that its drop is START as
            // well.
            Host.post(Host.server().attendanceBase() + "/schoolTrip/edit", new JSONObject().put("_id", tripId).put("drop", "START").toString());
        }
        // The two layouts differ: the drop array has an extra "false" in slot 4, which moves the
        // vehicle and the schedule name one slot later.
        String[] a = drop ? new String[]{schedule, tripId, "OUT", "6", "false", "veh", "Aundh Afternoon Drop"}
                : new String[]{schedule, tripId, "IN", "6", "veh", "Kothrud Morning Pick-up"};
        // Copied into the front of args instead of replacing it, so args keeps its 20 slots with
        // nulls after the copied values.
        System.arraycopy(a, 0, args, 0, a.length);
        before = Host.server().attendance().size();
    }

    void record(String rfid, String type) throws Exception {
        // The trip is referred to through tripId, so startTrip must have run first.
        Host.post(Host.server().attendanceBase() + "/attendance/add", new JSONObject().put("rfid", rfid).put("type", type)
                .put("schoolTrip", new JSONObject().put("_eval", "Id").put("value", tripId)).toString());
    }

    JSONObject trip() throws Exception {
        // The server's trips are re-parsed from their JSON text into an org.json array; returns
        // null when no trip has tripId.
        org.json.JSONArray trips = new org.json.JSONArray(Host.server().trips().toString());
        for (int i = 0; i < trips.length(); i++) {
            if (trips.getJSONObject(i).getString("_id").equals(tripId)) return trips.getJSONObject(i);
        }
        return null;
    }

    /** MainActivity with Home, then the trip's RFID screen hosted as Home hosts it, then its manual boarding link. */
    void open(String link) {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Waits until Home's loading dialog has closed before stepping the clock.
        waitFor("Home loaded", () -> !ShadowDialog.getLatestDialog().isShowing());
        for (int i = 0; i < 200; i++) { // a 4 s look at Home, frame by frame: its snackbars come and go as on a device
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        RFIDFragment rfid = new RFIDFragment();
        Bundle b = new Bundle();
        // The key follows args[2]: "OUT" yields "dropStarted", anything else "pickupStarted".
        b.putStringArray(args[2].equals("OUT") ? "dropStarted" : "pickupStarted", args);
        rfid.setArguments(b);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, rfid).commit();
        // The RFID screen must have a view and its dialog must have closed before the link can be
        // read and clicked.
        waitFor("the RFID screen", () -> rfid.getView() != null && !ShadowDialog.getLatestDialog().isShowing());
        // The link label confirms the leg: "Manual On-Boarding" for a pick-up, "Manual
        // De-Boarding" for a drop.
        assertTrue(Host.texts(activity).contains(link));
        rfid.getView().findViewById(R.id.manual_boarding_list).performClick();
        waitFor("the list", () -> list() != null && list().getChildCount() > 0);
    }

    RecyclerView list() {
        // Looked up on every call, so it returns whichever list view is shown now, or null while
        // none is.
        return (RecyclerView) activity.findViewById(R.id.student_list_recycle);
    }

    View row(String name) {
        // Only laid-out children are searched; the first row whose texts contain the name is
        // returned, and if none matches the error lists the shown texts.
        for (int i = 0; i < list().getChildCount(); i++) {
            if (Host.texts(list().getChildAt(i)).contains(name)) return list().getChildAt(i);
        }
        throw new AssertionError(name + " not in " + Host.texts(list()));
    }

    void submitOtp(String name, String otp) {
        // On a pick-up this click must open an OTPCustomDialog, which must be the latest dialog.
        row(name).findViewById(R.id.manual_boarding).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof OTPCustomDialog);
        ((EditText) dialog.findViewById(R.id.otp_et)).setText(otp);
        dialog.findViewById(R.id.otp_btn).performClick();
    }

    /** Switches to the other tab (as its tab's click does: the host's TabHost draws no tab views) and gives the names it lists. */
    List<String> recordedTab() {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Waits until the recorded tab's list exists and has rows, since it fills after the tab
        // switch.
        waitFor("the recorded tab", () -> activity.findViewById(R.id.student_debord_list_recycle) != null
                && ((RecyclerView) activity.findViewById(R.id.student_debord_list_recycle)).getChildCount() > 0);
        return names((RecyclerView) activity.findViewById(R.id.student_debord_list_recycle));
    }

    /** The first text (the name) of each shown row. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Takes text 0 of each laid-out row, so a row with no text would throw.
            names.add(Host.texts(list.getChildAt(i)).get(0));
        }
        return names;
    }
}
