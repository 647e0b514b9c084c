/*
 * Tests of the Schedules list, TripSchedules and SchedulesAdapter in MainActivity. A tap on a
 * schedule starts or resumes its trip, and another schedule's running trip blocks the tap. A reply
 * that is no list logs out to SplashScreen, and a time without milliseconds shows blank. The
 * static helpers open the list from the menu, wait for a named row, read the fragment in
 * frame_container and find a schedule's trip on the StandIn server. TripStatusListTest reuses
 * them. Trips are made and changed with HomeScheduleListTest's trip() and edit().
 */
package normevik.com.attendancego;

import static normevik.com.attendancego.HomeScheduleListTest.edit;
import static normevik.com.attendancego.HomeScheduleListTest.shown;
import static normevik.com.attendancego.HomeScheduleListTest.trip;
import static normevik.com.attendancego.Host.texts;
import static normevik.com.attendancego.Host.waitFor;
import static normevik.com.attendancego.Host.waitForText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import normevik.com.attendancego.adapter.SchedulesAdapter;
import normevik.com.attendancego.pojo.ScheduleMasterNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class TripSchedulesTest {

    /**
     * The same schedule ids as HomeScheduleListTest, so trips made through its helpers belong to
     * these rows.
     */
    static final String MORNING = HomeScheduleListTest.MORNING, AFTERNOON = HomeScheduleListTest.AFTERNOON;

    /** Home, shown first, moves the bus of an ongoing trip forever (see HomeScheduleListTest). */
    @Before
    public void realViewAnimations() {
        ShadowView.setUseRealViewAnimations(true);
    }

    @After
    public void shadowViewAnimations() {
        // Restored so that later test classes in the same JVM get Robolectric's default animation
        // handling.
        ShadowView.setUseRealViewAnimations(false);
    }

    @Test
    public void aTapStartsThePickUpThenResumesItWithTrackingThenOffersTheDrop() throws Exception {
        Host.logIn();
        Host.grantPermissions();
        Host.server().setScheduleTimes(MORNING, "2024-01-15T07:30:00.000Z", "2024-01-15T09:45:00.000Z");
        // A nonzero send_lat counts as a fix. TripTest shows that with send_lat at 0, Start asks
        // for GPS instead of starting the trip.
        GpsLocationService.send_lat = 18.475; // the location service has a fix
        GpsLocationService.send_lng = 73.83;
        MainActivity main = Host.openMain();
        Application app = RuntimeEnvironment.getApplication();

        View morning = schedule(main, "Kothrud Morning Pick-up");
        // The times are compared through shown(), so the test does not depend on how the app
        // formats them.
        assertTrue(texts(morning).containsAll(Arrays.asList(shown("07:30"), shown("09:45"))));
        morning.performClick();
        waitFor("the start-pick-up dialog", () -> Host.dialogTexts().contains("Start Pick-Up"));
        ShadowDialog.getLatestDialog().findViewById(R.id.startBtnDia).performClick();
        waitFor("the RFID screen", () -> screen(main) instanceof RFIDFragment);
        String trip = tripOf(MORNING);
        // The stop order is written to the server after the RFID screen opens, so the test polls
        // for it.
        waitFor("the stop order", () -> Host.server().routeIndex(trip) != null);
        assertEquals(4, Host.server().routeIndex(trip).size()); // the stops of the schedule's route, ordered

        // Clearing the recorded starts means the check below sees only the service started by
        // resuming.
        shadowOf(app).clearStartedServices();
        schedule(main, "Kothrud Morning Pick-up").performClick();
        waitFor("the RFID screen", () -> screen(main) instanceof RFIDFragment);
        // copyOf cuts "pickupStarted" to its first four entries, the only ones compared: schedule
        // id, trip id, "IN" and "6".
        assertArrayEquals(new String[]{MORNING, trip, "IN", "6"}, Arrays.copyOf(screen(main).getArguments().getStringArray("pickupStarted"), 4));
        assertEquals(GpsLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With the pick-up at END and the drop left null, the next tap on the row offers the drop.
        edit(trip, "END", null);
        schedule(main, "Kothrud Morning Pick-up").performClick();
        waitFor("the drop dialog", () -> Host.dialogTexts().contains("Start Drop"));
    }

    @Test
    public void anotherSchedulesRunningTripBlocksTheTap() throws Exception {
        Host.logIn();
        String running = trip(AFTERNOON);
        MainActivity main = Host.openMain();

        schedule(main, "Kothrud Morning Pick-up").performClick();
        waitForText(main, "One Trip Already Running");
        assertTrue(screen(main) instanceof TripSchedules);
        // The running trip is ended so that it cannot block schedules in later tests on the shared
        // server.
        edit(running, "END", "END");
    }

    @Test
    public void aReplyThatIsNoListEndsTheSessionAndGoesBackToTheLogin() throws Exception {
        Host.logIn();
        Application app = RuntimeEnvironment.getApplication();
        // The altered token is one the server never issued, so the reply to the tap is no list of
        // trips.
        SaveSharedPreference.setToken(app, SaveSharedPreference.getToken(app) + "-expired");
        MainActivity main = Host.openMain();

        schedule(main, "Aundh Afternoon Drop").performClick();
        waitFor("the login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), login.getComponent().getClassName());
        // 100 is the "logout" value that SplashScreenTest shows opens the login form at once.
        assertEquals(100, login.getIntExtra("logout", 0));
        assertEquals("Please validate user for securiry!", ShadowToast.getTextOfLatestToast());
        assertEquals(false, SaveSharedPreference.getLoggedStatus(app));
        assertEquals("", SaveSharedPreference.getToken(app));
    }

    @Test
    public void aScheduleTimeWithoutMillisecondsIsLeftBlank() throws Exception {
        Host.logIn();
        MainActivity main = Host.openMain();
        // Gson parses this single-quoted JSON leniently. The drop time has no milliseconds, while
        // the pick-up time has them.
        ScheduleMasterNew morning = new Gson().fromJson("{'_id':'" + MORNING + "','scheduleName':'Kothrud Morning Pick-up',"
                + "'pickup':'2024-01-15T07:30:00.000Z','drop':'2024-01-15T09:45:00Z'}", ScheduleMasterNew.class);
        SchedulesAdapter adapter = new SchedulesAdapter(Arrays.asList(morning), main, main.getSupportFragmentManager());
        // The holder is built directly with frame_container as its parent, so the adapter is
        // tested without the list.
        SchedulesAdapter.SchedulesHolder holder = adapter.onCreateViewHolder((ViewGroup) main.findViewById(R.id.frame_container), 0);

        adapter.onBindViewHolder(holder, 0);
        // The third text is empty: the drop time without milliseconds is left blank, while the
        // pick-up time shows.
        assertEquals(Arrays.asList("Kothrud Morning Pick-up", shown("07:30"), ""), texts(holder.itemView));
    }

    /** The id of the schedule's trip on the stand-in. */
    static String tripOf(String schedule) {
        String trip = null;
        for (JsonElement t : Host.server().trips()) {
            // Later matches overwrite earlier ones, so with several trips of one schedule the last
            // one listed wins. With none, the result is null.
            trip = schedule.equals(t.getAsJsonObject().get("ScheduleSchool").getAsString()) ? t.getAsJsonObject().get("_id").getAsString() : trip;
        }
        return trip;
    }

    static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Opens Schedules from the menu and returns the row of the named schedule. */
    static View schedule(MainActivity main, String name) {
        shadowOf(main).clickMenuItem(R.id.nav_schedules);
        return row(main, R.id.schedule_recycler_view, R.id.schedule_name, name);
    }

    /** Waits for the row of the list whose text view nameId shows name. */
    static View row(MainActivity main, int listId, int nameId, String name) {
        // A one-element array lets the lambda hand its result out.
        View[] row = new View[1];
        waitFor(name + " in the list", () -> {
            RecyclerView list = (RecyclerView) main.findViewById(listId);
            // The list is null until the Schedules fragment has inflated, so the loop just finds
            // nothing and waitFor polls again.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (name.equals(((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString())) {
                    // Every matching child overwrites the last, so the last matching row is
                    // returned.
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }
}
