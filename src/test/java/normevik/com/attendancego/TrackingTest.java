/*
 * Drives GpsLocationService and TimeService under Robolectric on a device set up by device(). It
 * then reads back what the StandIn server received, through pingsAt(), and what Realm holds,
 * through rows(). The trip test starts the service, feeds it fixes and checks each ping's fields,
 * before and after the service is destroyed. The timed test takes TimeService's start intent from
 * MainActivity and switches the shadow network off and back on. It checks that TempStorage gains a
 * row per tick while LocationPojo holds the pings made offline until the network returns. The last
 * test fills TempStorage and checks the Offline Pings screen and its delete button.
 */
package normevik.com.attendancego;

import static normevik.com.attendancego.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.Sort;
import standin.StandIn;

/** Trip tracking (GpsLocationService), timed tracking (TimeService) and the Offline Pings screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * The Robolectric application: the helpers make every system-service, permission and settings
     * change through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tripTrackingSendsEachFixWithDeviceAndNetworkStateUntilTheServiceIsDestroyed() throws Exception {
        StandIn server = Host.server();
        device("356938035643809");
        // create() and startCommand(0, 1) run the service's lifecycle once, with no flags and
        // start id 1. The foreground notification is read straight after, with no wait.
        ServiceController<GpsLocationService> service = Robolectric.buildService(GpsLocationService.class,
                new Intent(app, GpsLocationService.class)).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Location Service Running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Host.giveLocation(18.5204, 73.8567);
        // Pings reach the server asynchronously, so the test polls until one with this IMEI and
        // latitude has been recorded.
        waitFor("the fix's ping", () -> !pingsAt(server, "356938035643809", 18.5204).isEmpty());
        JSONObject ping = pingsAt(server, "356938035643809", 18.5204).get(0);
        assertEquals(73.8567, ping.optDouble("curLong"), 0);
        // The timestamp must be in UTC: a four-digit year, two-digit fields, exactly three
        // millisecond digits and a trailing Z.
        assertTrue(ping.optString("curDateTime").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        // 77 is the level set by the sticky ACTION_BATTERY_CHANGED broadcast in device().
        assertEquals(77, ping.optInt("batteryStatus"));
        // Under Robolectric, Build.MODEL reads "robolectric".
        assertEquals("robolectric", ping.optString("deviceModel"));
        assertEquals("gps", ping.optString("mode"));
        assertEquals(5, ping.optDouble("accuracy"), 0);
        assertTrue(ping.optBoolean("internetAvail") && ping.has("socketConnected"));
        assertEquals(false, ping.opt("poorConnection"));
        // "WIFI" is the type name that device() writes into the shadow NetworkInfo by reflection.
        assertEquals("WIFI", ping.opt("internetSpeed"));

        // 6 s and 500 m on, at 10 m/s: the speed goes out in km/h.
        fixLater(18.5250, 10);
        waitFor("the moving fix's ping", () -> !pingsAt(server, "356938035643809", 18.5250).isEmpty());
        // Worked number: a fix speed of 10 m/s times 3.6 gives 36 km/h.
        assertEquals(36.0, pingsAt(server, "356938035643809", 18.5250).get(0).optDouble("speed"), 0.001);

        // A trip's end or cancel stops the service: once destroyed, a new fix sends nothing.
        service.destroy();
        fixLater(18.5300, 10);
        // A check that nothing happens needs a fixed pause, so that a listener still registered
        // would have had time to send.
        Thread.sleep(500);
        // send_lat still holding the previous fix shows that the destroyed service ignored the fix
        // at 18.5300.
        assertEquals(18.5250, GpsLocationService.send_lat, 0);
        assertEquals(0, pingsAt(server, "356938035643809", 18.5300).size());

        // Without the phone permission the device's ANDROID_ID keys its pings, not a shared message.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // With READ_PHONE_STATE denied, the service built next takes the ANDROID_ID set just above
        // as the imei in its pings.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ServiceController<GpsLocationService> second = Robolectric.buildService(GpsLocationService.class,
                new Intent(app, GpsLocationService.class)).create().startCommand(0, 1);
        fixLater(18.5350, 10);
        waitFor("the ping keyed by ANDROID_ID", () -> !pingsAt(server, "9774d56d682e549c", 18.5350).isEmpty());
        assertEquals("9774d56d682e549c", pingsAt(server, "9774d56d682e549c", 18.5350).get(0).getString("imei"));
        // Destroyed so that this second service does not keep running into later tests.
        second.destroy();
    }

    @Test
    public void timedTrackingPingsOnlineStoresPingsOfflineAndSendsThemFirstWhenBackOnline() throws Exception {
        Host.logIn();
        StandIn server = Host.server();
        device("490154203237518");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The static coordinates are zeroed so that a fix left by an earlier test in this JVM
        // cannot count as this test's first fix.
        GpsLocationProvider.MyGPSCoordinates.latitude = 0;
        GpsLocationProvider.MyGPSCoordinates.longitude = 0;
        // This location, given before the service starts, is the last known fix that the first
        // tick sends with mode "lbs".
        Host.giveLocation(18.5074, 73.8077);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Setting up MainActivity is what starts TimeService here. The test takes that intent and
        // runs the service itself, so it holds the controller needed to destroy it later.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(TimeService.ACTION_START_FOREGROUND_SERVICE, started.getAction());
        ServiceController<TimeService> service = Robolectric.buildService(TimeService.class, started).create().startCommand(0, 1);
        Realm realm = Realm.getInstance(app);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected Wi-Fi network set by device(), kept so that going back online can restore
        // the same object.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        try {
            // The first tick has no GPS fix of its own yet: the last known fix goes out, tagged "lbs".
            waitFor("the first tick's row", () -> rows(realm, TempStorage.class) == 1);
            Host.giveLocation(18.4895, 73.8186);
            waitFor("the second tick's row", () -> rows(realm, TempStorage.class) == 2);
            // Two rows whose largest id is 2: each tick's row takes the id after the last one.
            assertEquals(2, realm.where(TempStorage.class).max("id").intValue());

            // A Wi-Fi network that is disconnected and not available, so the next tick stores its
            // ping in LocationPojo instead of sending it.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
            waitFor("an offline row", () -> rows(realm, LocationPojo.class) == 1);
            // Sorted by id, so get(0) is the oldest stored row.
            JSONObject stored = new JSONObject(realm.where(LocationPojo.class).findAllSorted("id", Sort.ASCENDING).get(0).getJsonStr());
            assertEquals(18.4895, stored.getDouble("curLat"), 0);
            assertEquals(73.8186, stored.getDouble("curLong"), 0);
            assertEquals("490154203237518", stored.getString("imei"));

            shadowOf(connectivity).setActiveNetworkInfo(online);
            waitFor("the offline rows cleared", () -> rows(realm, LocationPojo.class) == 0);
            // Coming back online empties LocationPojo only; TempStorage keeps both of its rows.
            assertEquals(2, rows(realm, TempStorage.class));

            // The online ping, then the stored one, sent before its row was deleted.
            waitFor("the online and stored pings", () -> pingsAt(server, "490154203237518", 18.4895).size() >= 2);
            // Index 1 is the stored ping. Its curDateTime equals the Realm copy's, so it went out
            // as stored, not restamped.
            assertEquals(stored.getString("curDateTime"), pingsAt(server, "490154203237518", 18.4895).get(1).getString("curDateTime"));
            assertEquals(1, pingsAt(server, "490154203237518", 18.5074).size());
            assertEquals("lbs", pingsAt(server, "490154203237518", 18.5074).get(0).getString("mode"));
            JSONObject ping = pingsAt(server, "490154203237518", 18.4895).get(0);
            assertEquals("gps", ping.getString("mode"));
            assertEquals(73.8186, ping.getDouble("curLong"), 0);
            assertEquals(77, ping.getInt("batteryStatus"));

            // Once destroyed, the service ticks no more: 6 s on, no new row and no new ping.
            service.destroy();
            int rowsThen = rows(realm, TempStorage.class);
            int pingsThen = server.pings().size();
            // The service's java.util.Timer runs on its own thread in real time, so only a real
            // sleep lets a tick happen. idleFor on the looper would not.
            Thread.sleep(6000);
            // Any work the timer posted to the main looper runs before the counts are compared.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(rowsThen, rows(realm, TempStorage.class));
            assertEquals(pingsThen, server.pings().size());
        } finally {
            // Should the test fail before the destroy, end the timer so that it does not tick into later tests.
            Field timer = TimeService.class.getDeclaredField("mTimer");
            timer.setAccessible(true);
            ((Timer) timer.get(service.get())).cancel();
        }
    }

    @Test
    public void offlinePingsListsTheStoredPingsNewestFirstAndDeleteEmptiesIt() throws Exception {
        Host.logIn();
        Realm realm = Realm.getInstance(app);
        realm.beginTransaction();
        // Two rows, ids 1 and 2, whose digits end their latitude, longitude and time, so the order
        // on screen can be read off.
        for (int id = 1; id <= 2; id++) {
            TempStorage row = realm.createObject(TempStorage.class);
            row.setId(id);
            row.setLatitude("18.50" + id);
            row.setLongitude("73.80" + id);
            row.setDate("2024-03-05T14:3" + id + ":00.000Z");
        }
        realm.commitTransaction();
        MainActivity main = Host.openMain();

        shadowOf(main).clickMenuItem(R.id.nav_offline_pings);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.temp_storage_recycler_view);
        // getChildCount counts the rows laid out, so both rows fit on screen.
        assertEquals(2, list.getChildCount());
        // The row with id 2, which has the later time, comes first.
        assertEquals(Arrays.asList("18.502", "73.802", "2024-03-05T14:32:00.000Z"), Host.texts(list.getChildAt(0)).subList(0, 3));
        assertEquals(Arrays.asList("18.501", "73.801", "2024-03-05T14:31:00.000Z"), Host.texts(list.getChildAt(1)).subList(0, 3));

        // Delete replaces the RecyclerView rather than emptying the old one, so the list is looked
        // up again below.
        main.findViewById(R.id.deletebtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView emptied = (RecyclerView) main.findViewById(R.id.temp_storage_recycler_view);
        assertNotSame(list, emptied);
        assertEquals(0, emptied.getAdapter().getItemCount());
        assertEquals(0, rows(realm, TempStorage.class));
    }

    /** A device on Wi-Fi with location and phone permissions, a battery at 77 % and the given IMEI. */
    private void device(String imei) {
        // A connected, available Wi-Fi network, so the services see the device as online.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // as on a device; Robolectric's has no name
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        Host.grantPermissions();
        // A sticky broadcast stays with the system, so a receiver the service registers later
        // still reads level 77.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 77));
        // TelephonyManager's shadow returns this value as the device ID, which the pings carry as
        // imei.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    /** A GPS fix 6 s after the last one (the services ask for 5 s and 50 m), moving at the given speed (m/s). */
    private void fixLater(double latitude, float speed) {
        // The looper clock is moved on 6 s first, so SystemClock and this fix's elapsed time sit 6
        // s after the previous fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(73.8567);
        location.setAccuracy(5);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The simulated location reaches the listeners registered with the shadow LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling the main looper runs the listener work posted for the fix before the caller
        // starts waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the stand-in's trackers received from this IMEI at this latitude. */
    private static List<JSONObject> pingsAt(StandIn server, String imei, double latitude) {
        List<JSONObject> out = new ArrayList<>();
        for (StandIn.Ping ping : server.pings()) {
            try {
                JSONObject json = new JSONObject(ping.json);
                // Exact double equality holds because the same literal goes into the fix and comes
                // back unchanged through JSON.
                if (imei.equals(ping.imei) && json.getDouble("curLat") == latitude) {
                    out.add(json);
                }
            } catch (JSONException e) {
                // A ping body that is not JSON fails the test as an AssertionError instead of a
                // checked exception.
                throw new AssertionError(e);
            }
        }
        return out;
    }

    private static int rows(Realm realm, Class<? extends RealmObject> type) {
        // Only the count is used. findAllSorted("id") needs the type to have an id field, which
        // both row types have.
        return realm.where(type).findAllSorted("id", Sort.ASCENDING).size();
    }
}
