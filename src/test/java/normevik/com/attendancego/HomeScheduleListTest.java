/*
 * Robolectric tests of the home list of today's schedules. Each test logs in through Host first,
 * then drives the trips on the server by posting to schoolTrip/add and schoolTrip/edit, reloads
 * the list by calling the swipe listener directly, and checks the texts on screen or in the latest
 * dialog. The static helpers trip, edit, shown and pullToRefresh hold those steps.
 */
package normevik.com.attendancego;

import static normevik.com.attendancego.Host.texts;
import static normevik.com.attendancego.Host.waitFor;
import static normevik.com.attendancego.Host.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import normevik.com.attendancego.adapter.ScheduleWithStatusAdapter;
import normevik.com.attendancego.pojo.tripstatuspojo.ScheduleMasterWithStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class HomeScheduleListTest {

    /**
     * Ids of the two schedules the server lists for the logged-in user, the morning pick-up and
     * the afternoon drop; trip() and setScheduleTimes key on them.
     */
    static final String MORNING = "64b7f0c2a1e4d3b2c1a0d001", AFTERNOON = "64b7f0c2a1e4d3b2c1a0d002";

    /** The bus of an ongoing trip moves forever: Robolectric's stand-in for view animations would never let the looper idle. */
    @Before
    public void realViewAnimations() {
        ShadowView.setUseRealViewAnimations(true);
    }

    @After
    public void shadowViewAnimations() {
        // The flag is static, so it is put back after each test, leaving other test classes with
        // Robolectric's default.
        ShadowView.setUseRealViewAnimations(false);
    }

    @Test
    public void showsTodaysSchedulesWithTheirTripStatusAndHidesFinishedOnes() throws Exception {
        Host.logIn();
        // Fixed pick-up and drop times, so the row's times can be checked against shown("07:30")
        // and shown("09:45").
        Host.server().setScheduleTimes(MORNING, "2024-01-15T07:30:00.000Z", "2024-01-15T09:45:00.000Z");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        waitForText(main, "Kothrud Morning Pick-up");
        assertTrue(texts(main).containsAll(Arrays.asList("Aundh Afternoon Drop", shown("07:30"), shown("09:45"))));
        // Neither schedule has a trip yet, so both rows show the not-started status.
        assertEquals(2, Collections.frequency(texts(main), "Trip Yet To Start"));

        String morning = trip(MORNING), afternoon = trip(AFTERNOON);
        // Afternoon: pick-up ended and no drop yet (JSON null). Morning stays with pick-up START
        // from trip(), so the reload shows one ongoing and one completed pick-up.
        edit(afternoon, "END", null);
        pullToRefresh(main);
        waitForText(main, "Pick-Up Ongoing");
        assertTrue(texts(main).contains("Pick-Up Completed"));

        edit(morning, "END", "END");
        // The morning trip, running at the last load, has ended: the afternoon's drop may start.
        pullToRefresh(main);
        waitFor("the finished morning schedule to go", () -> !texts(main).contains("Kothrud Morning Pick-up"));
        // Clicking the afternoon row opens the drop dialog; it is dismissed unstarted, and the
        // server edit plays the part of starting the drop.
        TripSchedulesTest.row(main, R.id.schedule_with_status_rc, R.id.schedule_name_with_status, "Aundh Afternoon Drop").performClick();
        waitFor("the drop dialog", () -> Host.dialogTexts().contains("Start Drop"));
        ShadowDialog.getLatestDialog().dismiss();
        edit(afternoon, "END", "START");
        pullToRefresh(main);
        waitForText(main, "Drop Ongoing");
        assertFalse(texts(main).contains("Kothrud Morning Pick-up"));

        // With both legs of both trips ended, no schedule row is left and the list shows its
        // all-completed message.
        edit(afternoon, "END", "END");
        pullToRefresh(main);
        waitForText(main, "All Trips Completed");
        assertFalse(texts(main).contains("Aundh Afternoon Drop"));
    }

    @Test
    public void aFailedLoadShowsTheRetryDialogWhoseRetryOpensTheSchedules() throws Exception {
        Host.logIn();
        Context app = RuntimeEnvironment.getApplication();
        // The real session is kept so it can be put back before the retry.
        String user = SaveSharedPreference.getUserDataSession(app);
        // "%zz" is no valid escape in a path: the server answers 400 Bad Request, as a failing server would.
        SaveSharedPreference.setUserDataSession(app, new JSONObject(user).put("_id", "%zz").toString());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        waitFor("the retry dialog", () -> Host.dialogTexts().contains("Retry"));
        // No dialog may still show the loading text next to the retry dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains("Loading Schedules. . ."));
        }

        // The valid session goes back first, so the reload the retry starts succeeds and puts
        // TripSchedules in frame_container.
        SaveSharedPreference.setUserDataSession(app, user);
        ShadowDialog.getLatestDialog().findViewById(R.id.startBtnDiaRetry).performClick();
        waitForText(main, "Aundh Afternoon Drop");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof TripSchedules);
    }

    /** A holder that showed the "completed" row, then a schedule whose drop time has no milliseconds. */
    @Test
    public void aHolderThatShowedTheCompletedRowShowsTheNextScheduleWhole() throws Exception {
        Host.logIn();
        MainActivity main = Host.openMain();
        // A row with only a name set to "completed", the case the adapter shows as its completed
        // row.
        ScheduleMasterWithStatus completed = new ScheduleMasterWithStatus();
        completed.setScheduleName("completed");
        ScheduleMasterWithStatus morning = new Gson().fromJson("{'_id':'" + MORNING + "','scheduleName':'Kothrud Morning Pick-up','type':'UP',"
                + "'pickup':'2024-01-15T07:30:00.000Z','drop':'2024-01-15T09:45:00Z','trackRoute':{'_id':'r'}}", ScheduleMasterWithStatus.class);
        ScheduleWithStatusAdapter adapter = new ScheduleWithStatusAdapter(Arrays.asList(morning, completed), main, main.getSupportFragmentManager(), new ArrayList<String>());
        // One holder is bound to the morning schedule, then the completed row, then the morning
        // schedule again, as RecyclerView reuses holders; the last bind must show every field
        // afresh.
        ScheduleWithStatusAdapter.SchedulesWithStatusHolder holder = adapter.onCreateViewHolder((ViewGroup) main.findViewById(R.id.schedule_with_status_rc), 0);

        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        holder.itemView.performClick();
        assertTrue(Host.dialogTexts().isEmpty());
        adapter.onBindViewHolder(holder, 0);
        // The third text is the drop time; the test expects it empty for a time written without
        // milliseconds.
        assertEquals(Arrays.asList("Kothrud Morning Pick-up", shown("07:30"), "", "Trip Yet To Start"), texts(holder.itemView));
    }

    static String shown(String utcTime) {
        // Formats a UTC time on the test's fixed day with "h:mm a" in the JVM's default zone, as
        // the rows show it; in a UTC zone "07:30" gives "7:30 AM".
        return new SimpleDateFormat("h:mm a").format(Date.from(Instant.parse("2024-01-15T" + utcTime + ":00Z")));
    }

    /** A trip whose pick-up started at 07:30 UTC, as the start-pick-up dialog makes it. */
    static String trip(String schedule) throws Exception {
        // The reply's _id is the new trip's id, which edit() later needs.
        JSONObject body = new JSONObject().put("ScheduleSchool", schedule).put("pickup", "START").put("startTime", "2024-01-15T07:30:00.000Z");
        return new JSONObject(Host.post(Host.server().attendanceBase() + "/schoolTrip/add", body.toString())).getString("_id");
    }

    static void edit(String trip, String pickup, String drop) throws Exception {
        // JSONObject.put with a Java null removes the key, so JSONObject.NULL is used to send drop
        // as an explicit null.
        JSONObject body = new JSONObject().put("_id", trip).put("pickup", pickup).put("drop", drop == null ? JSONObject.NULL : drop);
        Host.post(Host.server().attendanceBase() + "/schoolTrip/edit", body.toString());
    }

    /**
     * Pull to refresh: calls the listener the list registered with its SwipeRefreshLayout, as the layout does once
     * the pull's animation ends (Robolectric's view animations never reach View.onAnimationEnd, where it does so).
     */
    static void pullToRefresh(MainActivity main) throws Exception {
        // Reads the support library's private listener field by reflection; a renamed field makes
        // getDeclaredField throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_container))).onRefresh();
    }
}
