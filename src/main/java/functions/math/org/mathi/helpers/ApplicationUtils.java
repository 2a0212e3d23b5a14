/*
 * Sends a plain HTTP GET and reads the whole response body as UTF-8 text. When the api.url system
 * property is set, it replaces the given host entirely, which is how tests send every request to a
 * local server.
 */
package functions.math.org.mathi.helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class ApplicationUtils {

    /** The system property that points every request at another base URL, such as a server on this machine. */
    public static final String API_URL = "api.url";

    /**
     * Sends GET host/method parameters, with the given headers if any, and returns the body.
     * Throws IOException when the server can't be reached or answers an error.
     */
    public static String sendGetRequest(String host, String method, String parameters, Map<String, String> headers)
            throws IOException {
        // The parameters are appended right after the method with no separator. The caller must
        // therefore supply the leading "?" and an already encoded query, as in host + "/v2/query"
        // + "?input=...".
        URL url = new URL(System.getProperty(API_URL, host) + "/" + method + parameters);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        try {
            // For error statuses such as 500, getInputStream throws an IOException, so the caller
            // handles a server error and an unreachable server the same way.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last one, gets a '\n'. A non-empty body therefore
                // always ends with a newline, and any "\r\n" endings come back as '\n'.
                body.append(line).append('\n');
            }
            reader.close();
            return body.toString();
        } finally {
            // Runs whether reading succeeded or threw, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }
}
