/*
 * Performs an HTTPS GET by appending URL-encoded query parameters to a base URL, opening a
 * connection with ten-second connect and read timeouts, sending headers added through addHeader,
 * and reading the whole body as UTF-8. The status code and body are returned together as an
 * HttpResponse, taking the body from the error stream for status 400 and above. Checked exceptions
 * from encoding, I/O or URL parsing are rethrown unchecked through sneakyThrow.
 */
package net.jalvovia;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import log.Log2;

public class HttpGetRequest {

    /**
     * Kept by reference, so changes the caller makes to the map before execute show up in the URL.
     */
    private final Map<String, String> queryParams;
    private final Map<String, String> headers;

    private final String baseUrl;

    public HttpGetRequest(String baseUrl, Map<String, String> queryParams) {
        this.baseUrl = baseUrl;
        this.queryParams = queryParams;
        // Starts empty and is filled only by addHeader, so a request without headers sends just
        // the connection's defaults.
        this.headers = new HashMap<>();
    }

    /** "a=1&b=2&c=3" (values URL encoded). */
    private String encodeQuery(Map<String, String> params) {
        try {

            StringBuilder result = new StringBuilder();

            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

            // An empty map yields "", which tells appendQuery to return the base URL untouched.
            if (!iterator.hasNext())
                return "";

            // The first pair is written without a leading & and every later pair is prefixed with
            // one, so the result never starts or ends with &.
            Map.Entry<String, String> entry = iterator.next();

            result.append(entry.getKey()).append("=");
            result.append(entry.getValue() != null ? URLEncoder.encode(entry.getValue(), "UTF-8") : "");

            while (iterator.hasNext()) {
                entry = iterator.next();
                result.append("&")
                      .append(entry.getKey()).append("=")
                      .append(entry.getValue() != null ? URLEncoder.encode(entry.getValue(), "UTF-8") : "");
            }

            return result.toString();
        } catch (Throwable ex) {
            // URLEncoder.encode with a charset name declares a checked exception, which leaves
            // here unchecked.
            throw sneakyThrow(ex);
        }
    }

    private String appendQuery(String baseUrl, Map<String, String> params) {
        String query = encodeQuery(params);

        if (query.isEmpty())
            return baseUrl;

        // "x" becomes "x?a=1", "x?y=1" becomes "x?y=1&a=1", and "x?y=1&" becomes "x?y=1&a=1" with
        // no doubled &.
        if (baseUrl.contains("?")) {
            return baseUrl + (!baseUrl.endsWith("&") ? ("&" + query) : query);
        } else {
            return baseUrl + "?" + query;
        }
    }

    /**
     * Reads the stream to its end in 8192-char chunks; the stream is not closed here, since
     * execute closes it in its finally block.
     */
    private String readStream(InputStream is) {
        try {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            char[] rawBuffer = new char[8192];
            StringBuilder buffer = new StringBuilder();
            int charsRead;
            while ((charsRead = reader.read(rawBuffer)) != -1) {
                buffer.append(rawBuffer, 0, charsRead);
            }
            return buffer.toString();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public HttpResponse execute() {
        try {

            InputStream is = null;
            String jsonData = null;

            HttpsURLConnection con = null;

            int responseCode;

            try {
                String urlString = appendQuery(baseUrl, queryParams);
                Log2.getLogger().i("GET Request URL: " + urlString);

                // The cast needs an https URL; a plain http URL opens a connection that is not an
                // HttpsURLConnection and fails with ClassCastException.
                con = (HttpsURLConnection) new URL(urlString).openConnection();
                // Timeouts in milliseconds
                con.setReadTimeout(10000);
                con.setConnectTimeout(10000);
                con.setRequestMethod("GET");

                // Add all headers
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // Headers are sent in HashMap iteration order, which is unspecified.
                    con.addRequestProperty(entry.getKey(), entry.getValue());
                }

                con.connect();

                // Get the response code
                responseCode = con.getResponseCode();

                is = responseCode >= 400 ? con.getErrorStream() : con.getInputStream();

                // getErrorStream can return null when the server sent no error body, in which case
                // jsonData stays null in the response.
                if (is != null) {
                    jsonData = readStream(is);
                }

            } finally {

                // The stream is closed before disconnecting, even when reading failed; the failure
                // then reaches the outer catch.
                if (is != null)
                    is.close();

                if (con != null)
                    con.disconnect();
            }

            // Reached only after responseCode was assigned, since any failure before that leaves
            // the try by exception.
            return new HttpResponse(
                    responseCode,
                    jsonData
            );

        } catch (Throwable ex) {
            // IOException and other checked exceptions pass out unchanged, though execute declares
            // none.
            throw sneakyThrow(ex);
        }
    }

    /**
     * A repeated key replaces the earlier value; returns this so calls can be chained, and it
     * affects only later execute calls.
     */
    public HttpGetRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
