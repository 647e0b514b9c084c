/*
 * Robolectric tests of where SplashScreen leads. With no login it settles on the TestLogInFragment
 * in R.id.forlogin and never starts MainActivity. After Host.logIn() it starts MainActivity and
 * adds no login fragment. A "logout" extra makes it show the login fragment as soon as setup
 * returns.
 */
package normevik.com.attendancego;

import static normevik.com.attendancego.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void showsTheLoginFormAfterTheIntroWhenNobodyIsLoggedIn() {
        Host.server();
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);

        // The intro finishes after setup returns, so the check polls until the fragment shows up
        // rather than asserting straight away.
        waitFor("the login form", () -> splash.getSupportFragmentManager().findFragmentById(R.id.forlogin) instanceof TestLogInFragment);
        assertTrue(Host.texts(splash).contains("Login"));
        // Every started activity is drained, so a MainActivity start at any point fails the test,
        // not just the most recent one.
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(started.getComponent()).contains("MainActivity"));
        }
    }

    @Test
    public void opensMainActivityAfterTheIntroWhenLoggedIn() throws Exception {
        Host.logIn();
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);

        waitFor("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(splash.getSupportFragmentManager().findFragmentById(R.id.forlogin));
    }

    @Test
    public void showsTheLoginFormAtOnceAfterLogout() {
        // 100 is the same "logout" value that TripSchedulesTest expects the app to send when it
        // ends a session.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class).putExtra("logout", 100);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();

        // There is no waitFor here, so the fragment has to be in place by the time setup()
        // returns.
        assertTrue(splash.getSupportFragmentManager().findFragmentById(R.id.forlogin) instanceof TestLogInFragment);
    }
}
