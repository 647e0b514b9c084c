/*
 * Tests of the Trip Status screen, TripStatusList. Its rows show each of today's trips with a
 * status text, a background colour, start and end times and three counters. A failed load shows a
 * Retry dialog whose button replaces the screen's fragment. Trips and attendance are changed by
 * posting to the StandIn server's attendance base with Host.post. The screen is then opened again
 * from the menu so that it loads afresh.
 */
package normevik.com.attendancego;

import static normevik.com.attendancego.HomeScheduleListTest.shown;
import static normevik.com.attendancego.HomeScheduleListTest.trip;
import static normevik.com.attendancego.TripSchedulesTest.row;
import static normevik.com.attendancego.TripSchedulesTest.screen;
import static normevik.com.attendancego.Host.waitFor;
import static normevik.com.attendancego.Host.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TripStatusListTest {

    @Test
    public void listsTodaysTripsWithCountsStatusColourAndTimes() throws Exception {
        Host.logIn();
        MainActivity main = Host.openMain();
        shadowOf(main).clickMenuItem(R.id.nav_trip_status);
        // With no trip yet, the screen shows its empty text.
        waitForText(main, "No Any data Available");

        String base = Host.server().attendanceBase();
        String running = trip(HomeScheduleListTest.MORNING);
        // One IN attendance by RFID on the morning trip, which is why that row's first counter
        // reads "1".
        Host.post(base + "/attendance/add", new JSONObject().put("rfid", "0004518721").put("scheduledTrips", HomeScheduleListTest.MORNING)
                .put("schoolTrip", running).put("type", "IN").put("mode", "rfid").toString());
        String finished = trip(HomeScheduleListTest.AFTERNOON);
        // The afternoon trip with both legs at END and an end time, so its row reads "Trip
        // Finished" and shows "End At".
        Host.post(base + "/schoolTrip/edit", new JSONObject().put("_id", finished).put("pickup", "END").put("drop", "END")
                .put("endTime", "2024-01-15T09:45:00.000Z").toString());

        shadowOf(main).clickMenuItem(R.id.nav_trip_status);
        View ongoing = row(main, R.id.trip_list_recycler_view, R.id.tripName, "Kothrud Morning Pick-up");
        View done = row(main, R.id.trip_list_recycler_view, R.id.tripName, "Aundh Afternoon Drop");
        // Texts in order: name, status, start, end (empty while the trip runs), then the three
        // counters.
        assertEquals(Arrays.asList("Kothrud Morning Pick-up", "Pickup Ongoing", "Start At : " + shown("07:30"), "", "1", "0", "5"), Host.texts(ongoing));
        // Each state has its own background: the ongoing and the finished rows differ.
        assertEquals(Color.parseColor("#C1B826"), ((ColorDrawable) ongoing.getBackground()).getColor());
        assertEquals(Arrays.asList("Aundh Afternoon Drop", "Trip Finished", "Start At : " + shown("07:30"), "End At : " + shown("09:45"), "0", "0", "6"), Host.texts(done));
        assertEquals(Color.parseColor("#FA7921"), ((ColorDrawable) done.getBackground()).getColor());

        // A start time without milliseconds, and a status pair no label is given for.
        Host.post(base + "/schoolTrip/edit", new JSONObject().put("_id", running).put("startTime", "2024-01-15T07:30:00Z").toString());
        // START with CANCELED has no label, and that row's status and times all stay empty.
        HomeScheduleListTest.edit(finished, "START", "CANCELED");
        // The Volley thread count is taken before the reload. The final wait then lets the threads
        // the reload starts finish before later tests run.
        long threads = Host.volleyThreads();
        shadowOf(main).clickMenuItem(R.id.nav_trip_status);
        assertEquals(Arrays.asList("Kothrud Morning Pick-up", "Pickup Ongoing", "Start At : ", "", "1", "0", "5"),
                Host.texts(row(main, R.id.trip_list_recycler_view, R.id.tripName, "Kothrud Morning Pick-up")));
        assertEquals(Arrays.asList("Aundh Afternoon Drop", "", "", "", "0", "0", "6"),
                Host.texts(row(main, R.id.trip_list_recycler_view, R.id.tripName, "Aundh Afternoon Drop")));
        waitFor("the load's queue to stop", () -> Host.volleyThreads() <= threads);
    }

    @Test
    public void aFailedLoadShowsTheRetryDialogWhoseRetryRebuildsTheScreen() throws Exception {
        Host.logIn();
        Application app = RuntimeEnvironment.getApplication();
        // A token the server never issued: it answers with an error object, which is no list of trips.
        SaveSharedPreference.setToken(app, "expired." + SaveSharedPreference.getToken(app));
        MainActivity main = Host.openMain();
        shadowOf(main).clickMenuItem(R.id.nav_trip_status);
        waitFor("the retry dialog", () -> Host.dialogTexts().contains("Retry"));
        // Kept so the test can prove that Retry builds a new fragment rather than reloading this
        // one.
        Fragment failed = screen(main);
        Dialog retry = ShadowDialog.getLatestDialog();

        retry.findViewById(R.id.startBtnDiaRetry).performClick();
        // The latest dialog has to differ from the first, so it is the rebuilt screen's own dialog
        // and not the old one still showing.
        waitFor("the rebuilt screen's retry dialog", () -> ShadowDialog.getLatestDialog() != retry && Host.dialogTexts().contains("Retry"));
        assertTrue(screen(main) instanceof TripStatusList);
        assertNotSame(failed, screen(main));
    }
}
