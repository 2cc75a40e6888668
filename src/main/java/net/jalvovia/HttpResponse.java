package net.jalvovia;

/**
 * The status code and body text of an HTTP response.
 */
public class HttpResponse {

    /**
     * Both fields are set once at construction.
     */
    public final int responseCode;

    public final String body;

    public HttpResponse(int responseCode, String body) {
        this.responseCode = responseCode;
        this.body = body;
    }
}
