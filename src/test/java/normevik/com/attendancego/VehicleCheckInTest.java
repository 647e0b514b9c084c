/*
 * Drives the vehicle check-in screens under Robolectric. Each test logs in, opens the main
 * activity, and reaches a screen either through the navigation menu or by placing a fragment in
 * the frame container directly. Helpers read the fragment in that container, type a barcode and
 * press Enter, and read which drawable the type icon came from. The tests wait for each resulting
 * screen or label before asserting on it.
 */
package normevik.com.attendancego;

import static normevik.com.attendancego.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VehicleCheckInTest {

    /**
     * The frame container holds whichever screen is current, so testing its fragment's type tells
     * which screen is showing.
     */
    private static Fragment shown(FragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static MainActivity home() throws Exception {
        Host.logIn();
        return Host.openMain();
    }

    private static MainActivity vehicleCheckIn() throws Exception {
        MainActivity main = home();
        shadowOf(main).clickMenuItem(R.id.nav_vehicle_check_in);
        waitFor("BarcodeFragment", () -> shown(main) instanceof BarcodeFragment);
        return main;
    }

    private static void scan(MainActivity main, String barcode) {
        EditText input = (EditText) main.findViewById(R.id.barcode_input);
        input.setText(barcode);
        // Both the down and up events of Enter are sent, so a listener acting on either one sees a
        // full key press.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private static int icon(MainActivity main) {
        // The shadow records the resource id the background was created from, which can then be
        // compared with R.drawable ids.
        return shadowOf(main.findViewById(R.id.icon_type).getBackground()).getCreatedFromResId();
    }

    @Test
    public void checksAScannedBusInAndOut() throws Exception {
        MainActivity main = vehicleCheckIn();

        scan(main, "8906123400011");
        waitFor("VehicleDetails", () -> shown(main) instanceof VehicleDetails);
        assertTrue(Host.texts(main).contains("MAT448125K3E40123"));
        assertTrue(Host.texts(main).contains("MH12AB1234"));
        assertEquals(R.drawable.bus, icon(main));
        Button check = (Button) main.findViewById(R.id.check_but);
        // The label follows the vehicle's state, so a new scan starts at Check In and toggles with
        // each click.
        assertEquals("Check In", check.getText().toString());

        check.performClick();
        waitFor("Check Out", () -> check.getText().toString().equals("Check Out"));
        check.performClick();
        waitFor("Check In", () -> check.getText().toString().equals("Check In"));
        main.findViewById(R.id.scanAnother).performClick();
        waitFor("BarcodeFragment", () -> shown(main) instanceof BarcodeFragment);
    }

    @Test
    public void showsACheckedInCarAndRefusesAnUnknownBarcode() throws Exception {
        MainActivity main = vehicleCheckIn();

        scan(main, "0000000000000");
        // An unknown barcode only raises a toast, so the next check confirms the scanner is still
        // the screen shown.
        waitFor("the message", () -> "Vehicle not found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(main) instanceof BarcodeFragment);

        scan(main, "8906123400028");
        waitFor("VehicleDetails", () -> shown(main) instanceof VehicleDetails);
        assertEquals(R.drawable.car, icon(main));
        // This car is already checked in, so its details offer Check Out at once.
        assertTrue(Host.texts(main).contains("Check Out"));
    }

    @Test
    public void targetFragmentsBarcodeChoiceOpensTheScanner() throws Exception {
        MainActivity main = home();
        // TargetFragment is opened by no menu: hosted where the app hosts its screens. (Its RFID choice opens
        // RFIDFragment without the trip arguments that screen reads: left as it is.)
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new TargetFragment()).commit();
        // A fragment transaction commits asynchronously, so the test waits for the fragment to
        // appear before clicking its button.
        waitFor("TargetFragment", () -> shown(main) instanceof TargetFragment);

        main.findViewById(R.id.barcode_btn).performClick();
        waitFor("BarcodeFragment", () -> shown(main) instanceof BarcodeFragment);
    }
}
