/*
 * Robolectric tests of the profile screen, which is opened from MainActivity's navigation menu
 * through openProfile. The first test checks the user's details and the IMEI read from a shadowed
 * TelephonyManager, then logs out and follows the intent to SplashScreen. The second rewrites the
 * stored session and denies the phone-state permission. The third checks that the profile's icon
 * starts GpsLocationService.
 */
package normevik.com.attendancego;

import static normevik.com.attendancego.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Opens MainActivity through Host, clicks the profile menu item and waits until
     * ProfileFragment fills frame_container.
     */
    private static MainActivity openProfile() {
        MainActivity main = Host.openMain();
        shadowOf(main).clickMenuItem(R.id.nav_profile);
        waitFor("the profile", () -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ProfileFragment);
        return main;
    }

    @Test
    public void showsTheUserAndLogsOut() throws Exception {
        Host.logIn();
        Host.grantPermissions();
        Context app = RuntimeEnvironment.getApplication();
        // The device id set here is what the profile shows as the IMEI once the permission is
        // granted.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        MainActivity main = openProfile();

        List<String> texts = Host.texts(main);
        // The user's name, e-mail, phone, the role "Customer" (isSuperAdmin is not set here), the
        // version label and the device id.
        for (String shown : new String[]{"Ravi Kulkarni", "ravi.kulkarni@example.com", "9876543210", "Customer", "v 1.9", "358240051111110"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }

        // Drains the activities started so far, so the next one read is the one the logout starts.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        main.findViewById(R.id.logout).performClick();
        // Logout clears the logged-in flag and sets the token and the session data to empty
        // strings.
        assertFalse(SaveSharedPreference.getLoggedStatus(app));
        assertEquals("", SaveSharedPreference.getToken(app));
        assertEquals("", SaveSharedPreference.getUserDataSession(app));
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        // Following the logout intent, SplashScreen shows TestLogInFragment in its forlogin
        // container.
        SplashScreen screen = Robolectric.buildActivity(SplashScreen.class, splash).setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.forlogin) instanceof TestLogInFragment);
    }

    @Test
    public void showsADealerAndNoImeiWithoutPermission() throws Exception {
        Host.logIn();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // The stored session is edited before the profile opens, so isSuperAdmin true is read as
        // the role "Dealer".
        JSONObject user = new JSONObject(SaveSharedPreference.getUserDataSession(app)).put("isSuperAdmin", true);
        SaveSharedPreference.setUserDataSession(app, user.toString());
        MainActivity main = openProfile();

        List<String> texts = Host.texts(main);
        assertTrue(texts.toString(), texts.contains("Dealer"));
        assertTrue(texts.toString(), texts.contains("No permission to read IMEI"));
    }

    @Test
    public void theIconStartsTheLocationService() throws Exception {
        Host.logIn();
        MainActivity main = openProfile();
        // Drains the services started while opening, so the next one read comes from the icon's
        // click.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }

        main.findViewById(R.id.dIcon).performClick();
        assertEquals("service Started ...", ShadowToast.getTextOfLatestToast());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GpsLocationService.class.getName(), service.getComponent().getClassName());
    }
}
