/*
 * Robolectric tests of parts that no menu reaches: the route sort in TSPAlgorithm, LocationAdapter
 * and NotificationAdapter bound to a detached RecyclerView, the pick-up, drop, trip and test
 * screens, and several dialogs. Screens are hosted in MainActivity's frame_container through
 * show() and read back through shown(). The tests that start trips record how many trips the
 * server held beforehand and, in finally, end every trip made since, because Home keeps animating
 * while a trip is running. The "left before the reply" test holds the main thread with sent()
 * until the server has the request, switches screens, and only then lets the reply run through
 * replyArrives().
 */
package normevik.com.attendancego;

import static normevik.com.attendancego.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import normevik.com.attendancego.adapter.LocationAdapter;
import normevik.com.attendancego.adapter.NotificationAdapter;
import normevik.com.attendancego.pojo.NotificationMaster;
import normevik.com.attendancego.pojo.routepoipojo.RouteMarkerModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** The route sort, the adapters, and the screens and dialogs that no menu opens. */
@RunWith(RobolectricTestRunner.class)
public class RouteSortAndSpareScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void routeSortVisitsTheNearestMarkerNextEvenWithin1KmOfTheCurrentOne() {
        // One degree of latitude gives 111.195 km within 0.001, so distances are in kilometres.
        assertEquals(111.195, TSPAlgorithm.CalculationByDistance(new LatLng(18, 73.8), new LatLng(19, 73.8)), 0.001);

        // From the start (1): 5 is 0.4 km south, 2 then 2.7 km north of 5, 3 another 3.3 km north, 4 last.
        List<RouteMarkerModel> markers = markers(18.5000, 18.5200, 18.5500, 18.4700, 18.4960);
        // Markers are numbered from 1 and the start is left out. From 5 (18.4960), 2 is 0.024° ≈
        // 2.67 km away and 4 is 0.026° ≈ 2.89 km, so 2 comes before 4. From 2, 3 at 3.34 km beats
        // 4 at 5.56 km.
        assertEquals(Arrays.asList(5, 2, 3, 4), TSPAlgorithm.tspMain(markers, app));
        // Two markers at the same spot are both visited, in index order; a zero distance drops
        // neither.
        assertEquals(Arrays.asList(2, 3), TSPAlgorithm.tspMain(markers(18.5000, 18.4960, 18.4960), app));
    }

    /**
     * Every marker shares longitude 73.8, so distances depend on latitude alone.
     */
    private static List<RouteMarkerModel> markers(double... latitudes) {
        List<RouteMarkerModel> markers = new ArrayList<>();
        for (double latitude : latitudes) {
            RouteMarkerModel marker = new RouteMarkerModel();
            marker.setRouteMarkerLatitude(latitude);
            marker.setRouteMarkerLongitude(73.8);
            markers.add(marker);
        }
        return markers;
    }

    @Test
    public void locationAndNotificationAdaptersShowTheirRows() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide and fixes how dates print, so it is set to UTC for the
        // checks and restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            LocationPojo stored = new LocationPojo();
            stored.setJsonStr("{\"curLat\":18.5204,\"curLong\":73.8567,\"curDateTime\":\"2024-03-05T14:30:15.123Z\"}");
            RecyclerView locations = bind(new LocationAdapter(new LocationPojo[]{stored}));
            // The row shows the position as "lat ,long" and the timestamp printed by Date in UTC.
            assertEquals(Arrays.asList("18.5204 ,73.8567", "Tue Mar 05 14:30:15 UTC 2024"), Host.texts(locations.getChildAt(0)));

            List<NotificationMaster> list = new ArrayList<>();
            list.add(notification("Overspeed", "2024-03-05T14:30:15.123Z"));
            NotificationAdapter adapter = new NotificationAdapter(list, app);
            RecyclerView notifications = bind(adapter);
            // Row texts in order: type, vehicle, address, then date and 12-hour time, with 14:30Z
            // shown as "2:30 PM".
            assertEquals(Arrays.asList("Overspeed", "MH12 AB 1234", "Karve Road, Pune", "Mar 05, 2024", "2:30 PM"),
                    Host.texts(notifications.getChildAt(0)));
            ImageView icon = (ImageView) notifications.getChildAt(0).findViewById(R.id.noti_icon);
            // An "Overspeed" notification gets the alert drawable as its icon background.
            assertEquals(R.drawable.alert, shadowOf(icon.getBackground()).getCreatedFromResId());

            // addNotifications appends to the list; the view is laid out again by hand so the new
            // row exists as child 1, showing 08:05Z as "8:05 AM".
            adapter.addNotifications(Arrays.asList(notification("Harsh braking", "2024-03-06T08:05:00.000Z")));
            layOut(notifications);
            assertEquals(2, notifications.getChildCount());
            assertEquals("8:05 AM", Host.texts(notifications.getChildAt(1)).get(4));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static NotificationMaster notification(String type, String timestamp) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("vehicleName", "MH12 AB 1234");
        json.addProperty("address", "Karve Road, Pune");
        json.addProperty("timestamp", timestamp);
        return new Gson().fromJson(json, NotificationMaster.class);
    }

    private RecyclerView bind(RecyclerView.Adapter<?> adapter) {
        // A detached RecyclerView with a linear layout manager, laid out by hand so its rows exist
        // without being in an activity.
        RecyclerView recyclerView = new RecyclerView(app);
        recyclerView.setLayoutManager(new LinearLayoutManager(app));
        recyclerView.setAdapter(adapter);
        layOut(recyclerView);
        return recyclerView;
    }

    private static void layOut(RecyclerView recyclerView) {
        // Measured and laid out at exactly 480 by 800, which creates the child views that
        // getChildAt reads.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 800);
    }

    @Test
    public void pickUpAndDropScreensPostTheirStartAndOpenTheScanScreenWithTheArray() throws Exception {
        Host.logIn();
        StandIn server = Host.server();
        JsonObject schedule = server.seed().getAsJsonArray("schedules").get(0).getAsJsonObject();
        // Only slots 0, 3, 4 and 5 are filled from the first seeded schedule; the other slots stay
        // null.
        String[] pickUpClick = new String[10];
        pickUpClick[0] = schedule.get("_id").getAsString();
        pickUpClick[3] = "3";
        pickUpClick[4] = schedule.get("schoolVehicles").getAsString();
        pickUpClick[5] = schedule.get("scheduleName").getAsString();
        MainActivity main = Host.openMain();
        // The trip the pick-up creates is expected at this index in the server's list.
        int tripsBefore = server.trips().size();
        try {
            show(main, new PickUpFragment(), pickUpClick);
            main.findViewById(R.id.start_pick_up).performClick();
            waitFor("the scan screen", () -> shown(main) instanceof RFIDFragment);
            // The pick-up start must create a trip for the schedule with pickup START.
            JsonObject trip = server.trips().get(tripsBefore).getAsJsonObject();
            assertEquals(pickUpClick[0], trip.get("ScheduleSchool").getAsString());
            assertEquals("START", trip.get("pickup").getAsString());
            // The scan screen's array carries the new trip's id in slot 1 and "IN" in slot 2.
            String[] passed = shown(main).getArguments().getStringArray("pickUpClick");
            assertEquals(trip.get("_id").getAsString(), passed[1]);
            assertEquals("IN", passed[2]);

            // The drop start names only the schedule: its trip of today takes the drop, and its id comes back in slot 1.
            Fragment scan = shown(main);
            // A clone with slot 1 cleared, so the drop has only the schedule id to go on and the
            // shared array is left untouched.
            String[] dropClick = passed.clone();
            dropClick[1] = null;
            show(main, new DropFragment(), dropClick);
            main.findViewById(R.id.start_drop).performClick();
            // The wait needs a new RFIDFragment instance, not the earlier one.
            waitFor("the scan screen again", () -> shown(main) instanceof RFIDFragment && shown(main) != scan);
            // The drop is recorded on the same trip, the one at tripsBefore.
            assertEquals("START", server.trips().get(tripsBefore).getAsJsonObject().get("drop").getAsString());
            assertTrue(ShadowToast.showedToast("Drop started"));
            assertEquals(trip.get("_id").getAsString(), shown(main).getArguments().getStringArray("pickUpClick")[1]);
        } finally {
            // In finally so that a failed assertion still ends the trips.
            endTrips(server, tripsBefore);
        }
    }

    @Test
    public void pickUpAndDropScreensLeftBeforeTheReplyStayLeft() throws Exception {
        Host.logIn();
        StandIn server = Host.server();
        String[] pickUpClick = new String[10];
        pickUpClick[0] = server.seed().getAsJsonArray("schedules").get(0).getAsJsonObject().get("_id").getAsString();
        MainActivity main = Host.openMain();
        int tripsBefore = server.trips().size();
        try {
            for (Fragment screen : new Fragment[]{new PickUpFragment(), new DropFragment()}) {
                boolean pickUp = screen instanceof PickUpFragment;
                show(main, screen, pickUpClick);
                main.findViewById(pickUp ? R.id.start_pick_up : R.id.start_drop).performClick();
                // For the drop, the request counts as taken once the trip's drop field is no
                // longer JSON null.
                sent(() -> server.trips().size() > tripsBefore
                        && (pickUp || !server.trips().get(tripsBefore).getAsJsonObject().get("drop").isJsonNull()));
                Fragment profile = new ProfileFragment();
                // commitNow swaps in the profile at once, before the reply has had a chance to run
                // on the main thread.
                main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, profile).commitNow();
                replyArrives();
                // The late reply must not move away from the profile.
                assertEquals(profile, shown(main));
            }
            // The screen was left before the reply, yet the drop start still reached the server.
            assertEquals("START", server.trips().get(tripsBefore).getAsJsonObject().get("drop").getAsString());
        } finally {
            endTrips(server, tripsBefore);
        }
    }

    /** Waits, with the main thread held, until the stand-in has taken the request (its headers read the screen's context). */
    private static void sent(BooleanSupplier taken) throws InterruptedException {
        // Polls every 20 ms for at most 10 s without idling the looper, so no reply can be handled
        // on the main thread meanwhile.
        long end = System.currentTimeMillis() + 10000;
        while (!taken.getAsBoolean()) {
            assertTrue("timed out waiting for the stand-in to take the request", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until every Volley network thread is back waiting, so that the reply is on the main thread, and lets it arrive. */
    private static void replyArrives() {
        // A NetworkDispatcher that is WAITING holds no request in progress; with no dispatchers at
        // all, allMatch is true and the wait ends at once.
        waitFor("the reply", () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher).allMatch(t -> t.getState() == Thread.State.WAITING));
        // Idling the main looper then delivers the queued reply.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the trips made since: Home restarts an ongoing trip's animation on every layout, and the looper never idles. */
    private static void endTrips(StandIn server, int tripsBefore) throws Exception {
        for (int i = tripsBefore; i < server.trips().size(); i++) {
            JSONObject end = new JSONObject().put("_id", server.trips().get(i).getAsJsonObject().get("_id").getAsString());
            // Both pickup and drop are set to END, whichever leg the trip had started.
            Host.post(server.attendanceBase() + "/schoolTrip/edit", end.put("pickup", "END").put("drop", "END").toString());
        }
    }

    @Test
    public void tripScreenPostsATripStartAndShowsTheReplyAndTheTestScreenAnimatesTheBus() throws Exception {
        Host.logIn();
        MainActivity main = Host.openMain();

        show(main, new TripFragment(), null);
        Fragment trip = shown(main);
        main.findViewById(R.id.start_Trip).performClick();
        // Running the looper lets the click replace the screen with a new TripFragment instance.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof TripFragment);
        assertNotSame(trip, shown(main));
        // No token is sent: the stand-in's refusal is shown, then "error" (a reply with neither token nor message).
        waitFor("the reply", () -> ShadowToast.showedToast("{\"msg\":\"Invalid or expired token, please log in again\",\"status\":401}"));
        assertEquals("error", ShadowToast.getTextOfLatestToast());

        // Committed without running the looper, which an animation repeating forever would never let idle.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new TestFragment()).commitNow();
        View bus = main.findViewById(R.id.bus_img_test);
        AnimationSet animation = (AnimationSet) bus.getAnimation();
        assertTrue(animation.getAnimations().get(0) instanceof TranslateAnimation);
        // The first animation in the bus's set is a translation lasting 3000 ms.
        assertEquals(3000, animation.getAnimations().get(0).getDuration());
        // The animation is cleared once checked, so it does not keep scheduling frames.
        bus.clearAnimation();
    }

    @Test
    public void retryDialogRebuildsTheScheduleOrTripScreenAndCancelOnlyCloses() throws Exception {
        Host.logIn();
        MainActivity main = Host.openMain();

        // "schedule" rebuilds TripSchedules and "trip" rebuilds TripStatusList; the cancel button
        // only closes the dialog and leaves the shown screen as it was.
        clickInDialog(new RetryDialogBox(main, "schedule", main.getSupportFragmentManager()), R.id.startBtnDiaRetry);
        assertTrue(shown(main) instanceof TripSchedules);
        clickInDialog(new RetryDialogBox(main, "trip", main.getSupportFragmentManager()), R.id.startBtnDiaRetry);
        assertTrue(shown(main) instanceof TripStatusList);
        Fragment before = shown(main);
        clickInDialog(new RetryDialogBox(main, "schedule", main.getSupportFragmentManager()), R.id.cancleBtnOnDiaRetry);
        assertEquals(before, shown(main));
    }

    @Test
    public void universalDialogLabelsItsFourKindsAndEndTripDialogClosesOnBothButtons() throws Exception {
        Host.logIn();
        MainActivity main = Host.openMain();

        // Each row holds the dialog kind, its question and its confirm label;
        // "TripEndPickUpDialog" asks about the drop.
        String[][] kinds = {
                {"startPickUpDialog", "Are you sure you want to start your trip?", "Start Pick-Up"},
                {"startDropDialog", "Are you sure you want to start your trip?", "Start Drop"},
                {"pickUpCompleteDialog", "Is Pick-Up Completed ?", "Pick-Up Completed"},
                {"TripEndPickUpDialog", "Is Drop Completed ?", "Trip Completed"}};
        for (String[] kind : kinds) {
            new UniversalCustomDialogBox(main, null, main.getSupportFragmentManager(), kind[0]).show();
            // The dialog must show exactly the question, the confirm label and "Cancel", in that
            // order.
            assertEquals(Arrays.asList(kind[1], kind[2], "Cancel"), Host.dialogTexts());
        }

        for (int button : new int[]{R.id.endTripBtn, R.id.cancleBtnET}) {
            // With an empty JSONObject, both the end-trip button and the cancel button must close
            // the dialog.
            clickInDialog(new EndTripDialog(main, new JSONObject(), main.getSupportFragmentManager()), button);
        }
    }

    /** Shows the dialog, clicks the button and checks that the dialog has closed. */
    private static void clickInDialog(Dialog dialog, int button) {
        dialog.show();
        dialog.findViewById(button).performClick();
        // Idling runs any dismissal posted by the click before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /** Hosts the fragment in MainActivity's frame_container, as the app hosts its screens. */
    private static void show(MainActivity main, Fragment fragment, String[] pickUpClick) {
        // Arguments are only set when an array is given; TripFragment is shown without any.
        if (pickUpClick != null) {
            fragment.setArguments(new android.os.Bundle());
            fragment.getArguments().putStringArray("pickUpClick", pickUpClick);
        }
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        // commit() is asynchronous; idling the looper applies the transaction before the caller
        // reads the shown screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }
}
