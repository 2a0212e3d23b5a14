/*
 * Drives MainActivity under Robolectric against a local HttpServer. The server records each query
 * and replies with whatever answer and status the current test has set. Before each test, api.url
 * is pointed at this server and the activity is built. After each test, the server stops and the
 * property is cleared. The tests cover the derivative result and the request sent, the error
 * alerts, editing with the math keyboard, and menu navigation.
 */
package functions.math.org.mathi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import functions.math.org.mathi.helpers.ApplicationUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Holds the raw query strings in the order they arrive. Tests use it to check what was sent,
     * or that nothing was sent.
     */
    private final List<String> queries = new ArrayList<>();
    private HttpServer server;
    /**
     * The body sent for every request. A test that expects a request must set it first.
     */
    private String answer;
    private int status = 200;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system choose a free port, which is read back when api.url is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2/query", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Set before the activity is built, so every request the app makes goes to this server.
        System.setProperty(ApplicationUtils.API_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty(ApplicationUtils.API_URL);
    }

    private String result() {
        return ((TextView) activity.findViewById(R.id.edittext1)).getText().toString();
    }

    /**
     * A title of 0 means the alert must have no title, so it is compared against an empty string.
     * Every alert must also offer a negative button labeled close.
     */
    private void assertAlert(int title, int message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(title == 0 ? "" : activity.getString(title), shadowOf(alert).getTitle().toString());
        assertEquals(activity.getString(message), shadowOf(alert).getMessage());
        assertEquals(activity.getString(R.string.close), alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void showsTheDerivativePodOfTheTypedFunction() throws Exception {
        // The Derivative pod has two subpods, and only the first one's text is expected in the
        // result, with pi, sqrt and log shown as π, √ and ln.
        answer = "{\"queryresult\":{\"pods\":[{\"title\":\"Input\",\"subpods\":[{\"plaintext\":\"x^2\"}]},"
                + "{\"title\":\"Derivative\",\"subpods\":[{\"plaintext\":\"pi/(2 sqrt(x)) + log(x)\"},{\"plaintext\":\"no\"}]}]}}";
        Launcher.derive(activity, "x^2 + 1");
        assertEquals("\u03C0/(2 \u221A(x)) + ln(x)", result());
        // Exactly one request must be sent. Its input is "derivative " followed by the typed
        // function, form-encoded: space becomes +, ^ becomes %5E and + becomes %2B.
        assertEquals(List.of("input=derivative+x%5E2+%2B+1&output=JSON&appid=YOUR_APP_ID"), queries);
        // This socket is never accepted, so the request never gets an answer and the progress
        // dialog stays open. Destroying the activity must still close that dialog.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty(ApplicationUtils.API_URL, "http://127.0.0.1:" + silent.getLocalPort());
            activity.findViewById(R.id.getDerivateButton).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            controller.pause().stop().destroy();
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void blankFunctionShowsFunctionRequiredAndSendsNothing() throws Exception {
        // A function of only spaces counts as empty. It must show an untitled function_required
        // alert without sending anything.
        Launcher.derive(activity, "  ");
        assertAlert(0, R.string.function_required);
        assertTrue(queries.isEmpty());
    }

    @Test
    public void serverErrorOrNoServerShowsServerError() throws Exception {
        answer = "";
        status = 500;
        Launcher.derive(activity, "x");
        assertAlert(R.string.server_error, R.string.server_error_message);
        // Dismissed so the next assertion can pass only if a new alert is showing, not this one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // With the server stopped, the connection itself fails, which must give the same alert as
        // a 500 status.
        server.stop(0);
        Launcher.derive(activity, "x");
        assertAlert(R.string.server_error, R.string.server_error_message);
    }

    private void press(String label) {
        KeyboardView keyboard = activity.findViewById(R.id.keyboardview);
        // getOnKeyboardActionListener is not public, so it is called through reflection to reach
        // the listener the activity registered.
        KeyboardView.OnKeyboardActionListener listener = ReflectionHelpers.callInstanceMethod(keyboard, "getOnKeyboardActionListener");
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            if (label.equals(key.label.toString())) {
                // Like KeyboardView itself, this sends a key with output text through onText and
                // any other key through onKey with its first code. An unknown label fails the
                // test.
                if (key.text != null) {
                    listener.onText(key.text);
                } else {
                    listener.onKey(key.codes[0], key.codes);
                }
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    @Test
    public void mathKeysEditTheFunctionAtItsCursor() {
        EditText function = activity.findViewById(R.id.edittext0);
        function.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keyboardview).getVisibility());
        // From the expected text, √ must insert "sqrt(" and π must insert "pi".
        for (String key : new String[] {"\u221A", "x", ")", "*", "\u03C0"}) {
            press(key);
        }
        assertEquals("sqrt(x)*pi", function.getText().toString());
        // Puts the cursor after the 'x' in "sqrt(x)*pi". DEL removes that 'x' and "2" takes its
        // place.
        function.setSelection(6);
        press("DEL");
        press("2");
        assertEquals("sqrt(2)*pi", function.getText().toString());
    }

    @Test
    public void parenthesisAtTheEndComesAndGoesWithItsPair() {
        EditText function = activity.findViewById(R.id.edittext0);
        press("x");
        // At the end of the text, "(" must add its pair with the cursor between them. DEL there
        // must remove both characters. At position 0, only "(" is inserted.
        press("(");
        assertEquals("x()", function.getText().toString());
        assertEquals(2, function.getSelectionStart());
        press("DEL");
        assertEquals("x", function.getText().toString());
        function.setSelection(0);
        press("(");
        assertEquals("(x", function.getText().toString());
    }

    @Test
    public void menuOpensEachScreenAndItsBackIconClosesIt() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        List<Class<? extends Activity>> screens = List.of(DerivativeDefinitionActivity.class, BasicPropertiesActivity.class,
                CommonDerivativesActivity.class, ProductAndQuotientRuleActivity.class);
        int[] items = {R.id.derivative_definition, R.id.basic_properties, R.id.common_derivative, R.id.product_quotient};
        int[] titles = {R.string.derivative_definition, R.string.basic_properties, R.string.common_derivative, R.string.product_quotient};
        int[] texts = {R.string.derivativedefinition_text, R.string.basicproperties_text,
                R.string.commonderivatives_text, R.string.productandquotientrule_text};
        for (int i = 0; i < items.length; i++) {
            // Runs the toolbar's menu listener. A result of true means the item was handled.
            assertTrue(toolbar.getMenu().performIdentifierAction(items[i], 0));
            // Returns the Intent recorded by startActivity, and its component must name the
            // expected screen class.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screens.get(i), intent).setup().get();
            Toolbar bar = screen.findViewById(R.id.toolbar);
            assertEquals(screen.getString(titles[i]), bar.getTitle().toString());
            assertEquals(screen.getString(texts[i]), ((TextView) screen.findViewById(R.id.text)).getText().toString());
            // The toolbar's navigation button is an ImageButton child, and clicking it must finish
            // the screen.
            for (int c = 0; c < bar.getChildCount(); c++) {
                if (bar.getChildAt(c) instanceof ImageButton) {
                    bar.getChildAt(c).performClick();
                }
            }
            assertTrue(screen.isFinishing());
        }
    }
}
