package normevik.com.attendancego;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): does the host's part only. Starts the stand-in servers, launches the app's
 * launcher screen, lets the intro run, prints the texts on the screen and writes a PNG of it. Not
 * part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in servers: " + Host.server().attendanceBase() + ", trackers " + Host.server().trackerBase());
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        // Three seconds of looper time let the splash intro run before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View screen = splash.getWindow().getDecorView();
        System.out.println("screen texts: " + Host.texts(screen));
        // Must run before drawing; otherwise views still holding an ended animation draw as at its
        // start.
        clearEndedAnimations(screen);
        // Uses the laid-out decor view's size; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory: if the target folder is missing, the stream throws.
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png);
    }

    /**
     * The host runs view animations to their end but draws a view that still holds one as at its
     * start; a device shows the end state, which for an ended animation is the view itself.
     */
    private static void clearEndedAnimations(View view) {
        // Only ended animations are cleared; a running one is left to draw its current frame.
        if (view.getAnimation() != null && view.getAnimation().hasEnded()) {
            view.clearAnimation();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clearEndedAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
