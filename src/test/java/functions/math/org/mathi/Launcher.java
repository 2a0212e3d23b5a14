/*
 * Runs the app's derivative flow under Robolectric from the command line and prints the outcome.
 * The derive helper is also used by MainActivityTest. It types a function, presses the button, and
 * then pumps the main looper until the progress dialog has closed. The start method then prints
 * either the showing alert or the result field.
 */
package functions.math.org.mathi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: mvn test -Dtest=Launcher -Dfunction='x^2' [-Dapi.url=...]
 * starts MainActivity, types the function, presses the button and prints what the app then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Types the function, presses the button and waits until the progress dialog is gone. */
    static void derive(MainActivity activity, String function) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.edittext0)).setText(function);
        // The click starts the request. Any progress dialog it opens becomes the latest dialog.
        activity.findViewById(R.id.getDerivateButton).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls at most 400 times at 25 ms each, about ten seconds in total. It stops early once
        // the latest dialog is not a progress dialog or has closed, so a click that only shows an
        // alert returns at once.
        for (int i = 0; i < 400 && progress instanceof ProgressDialog && progress.isShowing(); i++) {
            Thread.sleep(25);
            // Runs the tasks posted to the main looper, which lets the request's result reach the
            // screen and close the progress dialog.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void start() throws InterruptedException {
        // setup() drives the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        derive(activity, System.getProperty("function", "x^2"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing alert means the request failed or was rejected, so its title and message are
        // printed instead of a result.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println(shadowOf((AlertDialog) dialog).getTitle() + " " + shadowOf((AlertDialog) dialog).getMessage());
        } else {
            System.out.println(((TextView) activity.findViewById(R.id.edittext1)).getText());
        }
    }
}
