/*
 * A static helper that returns an HttpURLConnection for a URL.
 */
package app.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HTTP connections for downloads.
 */
public class ConnectionFactory {

    public static HttpURLConnection openConnection(URL url) throws IOException {
        // The cast throws ClassCastException for URLs whose protocol is not HTTP or HTTPS.
        return (HttpURLConnection) url.openConnection();
    }
}
