/*
 * Robolectric tests of card lookup. DisplayActivity's RFID button opens RFIDActivity, and typing a
 * card number into its field triggers a lookup against the server. A known card opens
 * StudentDetailsActivity and an unknown one shows a toast. The helper next waits for each started
 * activity, checks its class and builds it from the intent, so each screen is followed by way of
 * the intent the previous one started.
 */
package normevik.com.attendancego;

import static normevik.com.attendancego.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RfidLookupTest {

    /**
     * peekNextStartedActivity leaves the intent in place for the wait; getNextStartedActivity then
     * consumes it.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static RFIDActivity rfidScreen() {
        DisplayActivity display = Robolectric.setupActivity(DisplayActivity.class);
        display.findViewById(R.id.rfid_btn).performClick();
        return next(display, RFIDActivity.class);
    }

    @Test
    public void aScannedCardShowsTheStudent() {
        Host.server();
        RFIDActivity rfid = rfidScreen();
        // Baseline Volley thread count, compared again once the lookup is done.
        long threads = Host.volleyThreads();

        // Neil (inactive, so never boarded by other tests) has no attendance: status OUT
        ((EditText) rfid.findViewById(R.id.rfid_input)).setText("0004518783");
        assertEquals("Scanning Completed", ShadowToast.getTextOfLatestToast());
        StudentDetailsActivity details = next(rfid, StudentDetailsActivity.class);

        assertTrue(Host.texts(details).contains("Neil Paranjpe"));
        // "Check Out" is shown for the status OUT.
        assertTrue(Host.texts(details).contains("Check Out"));
        // The photo comes from the portal setting, which points at the stand-in
        ImageView photo = (ImageView) details.findViewById(R.id.student_img);
        // The photo loads asynchronously, so the test waits for a bitmap.
        waitFor("the photo", () -> photo.getDrawable() instanceof BitmapDrawable);
        // "Scan another" starts RFIDActivity again; the first RFID screen's field is then reused
        // for the next card.
        details.findViewById(R.id.scanAnother).performClick();
        assertEquals(RFIDActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // The second scan waits until the first lookup's threads have gone, so the two requests do
        // not overlap.
        waitFor("the lookup's queue to stop", () -> Host.volleyThreads() <= threads);

        // Zara has a first name only: none of Neil's is kept
        ((EditText) rfid.findViewById(R.id.rfid_input)).setText("0004518790");
        List<String> texts = Host.texts(next(rfid, StudentDetailsActivity.class));
        // A name starting with "Zara " but not "Zara Paranjpe" shows that no surname from the
        // previous lookup is reused.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Zara ")) && !texts.contains("Zara Paranjpe"));
    }

    @Test
    public void anUnknownCardGivesAMessageAndTheFieldIsReadyAgain() {
        Host.server();
        RFIDActivity rfid = rfidScreen();
        EditText input = (EditText) rfid.findViewById(R.id.rfid_input);

        input.setText("9999999999");
        // The reply for an unknown card yields the toast "Incorrect json", shown asynchronously,
        // hence the wait.
        waitFor("the message", () -> "Incorrect json".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the field is emptied and left enabled, ready for the next card, and no
        // details screen is started.
        assertEquals("", input.getText().toString());
        assertTrue(input.isEnabled());
        assertEquals(null, shadowOf(rfid).getNextStartedActivity());
    }
}
