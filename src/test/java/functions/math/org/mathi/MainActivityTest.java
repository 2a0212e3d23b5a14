package functions.math.org.mathi;

import android.app.AlertDialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import android.support.v7.widget.Toolbar;
import functions.math.org.mathi.helpers.ApplicationUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final List<String> queries = new ArrayList<>();
    private HttpServer server;
    private String answer;
    private int status = 200;
    private MainActivity activity;

    @Before
    public void start() throws IOException {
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
        System.setProperty(ApplicationUtils.API_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty(ApplicationUtils.API_URL);
    }

    private String result() {
        return ((TextView) activity.findViewById(R.id.edittext1)).getText().toString();
    }

    private void assertAlert(int title, int message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(title == 0 ? null : activity.getString(title), shadowOf(alert).getTitle());
        assertEquals(activity.getString(message), shadowOf(alert).getMessage());
        assertEquals(activity.getString(R.string.close), alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void showsTheDerivativePodOfTheTypedFunction() throws Exception {
        answer = "{\"queryresult\":{\"pods\":[{\"title\":\"Input\",\"subpods\":[{\"plaintext\":\"x^2\"}]},"
                + "{\"title\":\"Derivative\",\"subpods\":[{\"plaintext\":\"pi/(2 sqrt(x)) + log(x)\"},{\"plaintext\":\"no\"}]}]}}";
        Launcher.derive(activity, "x^2 + 1");
        assertEquals("\u03C0/(2 \u221A(x)) + ln(x)", result());
        assertEquals(List.of("input=derivative+x%5E2+%2B+1&output=JSON&appid=YOUR_APP_ID"), queries);
    }
}
