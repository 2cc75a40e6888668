/*
 * Keeps one app configuration JSON object in static state: init loads the stored copy from the
 * meter table and marks the class ready, and getConfig returns that copy while starting a POST to
 * the server's app-config endpoint when none is in flight. The request URL carries language,
 * optional instance id, product and a hash, and the form-encoded body carries collected analytics
 * stats. On a 200 JSON response the listener replaces the config, writes it back to the database
 * and sets loaded, which stops further fetches. On every outcome the listener clears the request
 * and fires AppConfigDoneNotification. A getConfig call made before init only sets a flag, and
 * init then performs the fetch.
 */
package com.lanteza.meter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

final class AppConfig
{
    /**
     * Null before init and after reset; getConfig returns it even while loaded is false, so
     * callers can get the stored, not yet refreshed copy.
     */
    private static JSONObject config;
    /**
     * The connection in flight, or null; getConfig only starts a fetch while this is null.
     */
    private static HttpConnection request;

    /**
     * Set only after a response is parsed and saved; while true, startFetch does nothing until
     * init or reset clears it.
     */
    private static boolean loaded;
    /**
     * True from init until reset; before that getConfig returns null.
     */
    private static boolean ready;
    /**
     * Records a getConfig call made before init, so init can start the fetch that call could not.
     */
    private static boolean fetchPending;

    private static class PendingRequest
    {
        private final String url;
        private final byte[] body;

        PendingRequest(String url, byte[] body)
        {
            this.url = url;
            this.body = body;
        }
    }

    private static PendingRequest buildRequest()
    {
        // A missing instance id is treated as empty: the URL then leaves out the app-instance-id
        // parameter, and the hash is still computed over that empty value.
        String baseUrl = AppUtils.serverHost();
        String instanceId = AppUtils.appInstanceId;
        if (instanceId == null)
        {
            instanceId = "";
        }

        String productId = AppUtils.getProductId();

        String localeQueryParameter = LocaleHelper.getSupportedLanguage();

        String instanceQueryParameter = "";
        if (instanceId.length() > 0)
        {
            instanceQueryParameter = AppUtils.format("&app-instance-id=%s", instanceId);
        }

        char key[] = new char[] { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };
        // The hash parameter is HashUtils.createToken over the instance id and a fixed key.
        String hash = HashUtils.createToken(instanceId, new String(key));

        // Parameters appear in the order lang, optional app-instance-id, product, hash; with
        // instance id abc the query reads ?lang=...&app-instance-id=abc&product=...&hash=....
        String appConfigUrl = AppUtils.format(
            "https://%s/app-config/?lang=%s%s&product=%s&hash=%s",
            baseUrl,
            localeQueryParameter,
            instanceQueryParameter,
            productId,
            hash);

        // The stats go in the POST body as a query-style string, matching the form-urlencoded
        // content type set in startFetch.
        Map<String, String> stats = AnalyticsTracker.collectStats();
        String params = AnalyticsTracker.buildQueryString(stats);
        byte body[] = AppUtils.toBytes(params);

        return new PendingRequest(appConfigUrl, body);
    }

    static void init()
    {
        AppLog.logMessage("AppConfig init");

        // Clearing loaded makes the next getConfig fetch a fresh copy, even though a stored one is
        // read below.
        loaded = false;

        // Reads the meter row with key 1, the same row onComplete writes the fetched config to.
        SqlStatement cr = new SqlStatement("SELECT appConfig FROM meter WHERE key=1");
        cr.step();
        config = cr.getJsonObject();
        cr.close();

        // ready must be set before the pending getConfig call, or that call would only set
        // fetchPending again.
        ready = true;
        if (fetchPending)
        {
            getConfig();
            fetchPending = false;
        }
    }

    /**
     * Returns the class to its state before init: the config is dropped, any request in flight is
     * cancelled, and later getConfig calls only set fetchPending until init runs again.
     */
    static void reset()
    {
        config = null;

        if (request != null)
        {
            request.cancel();
            request = null;
        }

        fetchPending = false;
        loaded = false;
        ready = false;
    }

    private static boolean startFetch()
    {
        boolean fetched = false;

        // Nothing is fetched before init or after a successful load; the return value tells
        // whether a connection was actually started.
        if (!ready
            || loaded)
        {
            return fetched;
        }

        PendingRequest request = buildRequest();

        // Any earlier connection is cancelled before the field is overwritten, so only the new one
        // is kept.
        if (AppConfig.request != null)
        {
            AppConfig.request.cancel();
        }

        // create may return null; then nothing is sent, the field stays null and the next
        // getConfig tries again.
        AppConfig.request = HttpConnection.create(request.url, false, new AppConfigListener());
        if (AppConfig.request != null)
        {
            AppConfig.request.setHeader("Content-Type", "application/x-www-form-urlencoded");
            AppConfig.request.setContentLength(request.body.length);
            AppConfig.request.setRequestBody(request.body);
            AppConfig.request.setMethod("POST");

            AppConfig.request.start();

            fetched = true;
        }

        return fetched;
    }

    /**
     * Returns at once without waiting for the fetch; the result can be null or the stored copy,
     * and AppConfigDoneNotification marks the end of the fetch.
     */
    static JSONObject getConfig()
    {
        JSONObject configValue = null;

        if (ready)
        {
            if (!loaded
                && request == null)
            {
                startFetch();
            }

            configValue = config;
        }
        else
        {
            fetchPending = true;
        }

        return configValue;
    }

    static boolean isLoaded()
    {
        return loaded;
    }

    private static final class AppConfigListener extends HttpConnection.Listener
    {
        /**
         * After a failure loaded stays false and request is cleared, so the next getConfig starts
         * a new fetch.
         */
        @Override
        void onError(HttpConnection connection, Exception error)
        {
            if (error != null)
            {
                AppLog.logFormatted("AppConfig httpConnectionDidFail", "exception, %s", error.getLocalizedMessage());
            }
            else
            {
                AppLog.log("AppConfig httpConnectionDidFail");
            }

            if (request != null)
            {
                request.cancel();
                request = null;
            }

            NotificationCenter.fire("AppConfigDoneNotification");
        }

        @Override
        void onComplete(HttpConnection connection)
        {
            // Anything other than a 200 with a JSON content type and a non-empty body leaves
            // config and loaded unchanged, but still ends the request and fires the notification
            // below.
            if (connection.getStatusCode() == 200)
            {
                String contentType = (connection.getResponseHeaders() != null)? connection.getResponseHeaders().get("Content-Type") : "";
                if (contentType != null && (contentType.startsWith("application/json") || contentType.startsWith("text/json")))
                {
                    int contentLength = (connection.getResponseBody() != null)? connection.getResponseBody().length : 0;
                    if (contentLength > 0)
                    {
                        String data = AppUtils.bytesToString(connection.getResponseBody());

                        try
                        {
                            // config is replaced only if the body parses; a JSONException leaves
                            // the old config in place and loaded false.
                            config = new JSONObject(data);

                            SqlStatement cs = new SqlStatement("UPDATE meter SET appConfig=? WHERE key=1");
                            cs.bindJsonObject(config);
                            cs.step();
                            cs.close();

                            loaded = true;
                        }
                        catch (JSONException exception)
                        {
                            AppLog.logFormatted("AppConfig httpConnectionDidFinish", "exception, %s", exception.toString());
                        }
                    }
                }
            }

            // Clearing request lets a later getConfig start over while loaded is still false.
            if (request != null)
            {
                request.cancel();
                request = null;
            }

            NotificationCenter.fire("AppConfigDoneNotification");
        }
    }
}
