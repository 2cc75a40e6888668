/*
 * Keeps the most recent weather observation for the device's location. requestObservation runs
 * from a repeating timer, from a location update when an earlier attempt was deferred, or when
 * called directly. It starts an HTTPS observation request and a reverse-geocoding lookup side by
 * side. Each callback clears its own in-flight flag and calls publishIfReady, which posts the
 * assembled observation only after both have finished and a locality was found. A failed fetch
 * discards the partial observation and posts a failure notification. All state is static: init
 * starts the timer and subscriptions, and shutdown cancels them and clears pending requests.
 */
package com.lanteza.meter;

import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches weather observations for the current location.
 */
final class WeatherManager {
    /**
     * Observation being assembled for the request in flight. It is set when a request starts and
     * nulled when it is published or discarded.
     */
    private static WeatherData current;
    /**
     * Last published observation. getWeather returns it, and requestObservation uses it for the
     * age and distance check.
     */
    private static WeatherData lastWeather;
    private static HttpConnection observationRequest;
    /**
     * True while the HTTP request is outstanding. Together with requestingLocality, it stops new
     * requests and holds back publishing.
     */
    private static boolean fetching;
    private static ReverseGeocoder localityRequest;
    private static boolean requestingLocality;
    private static RepeatingTimer timer;
    /**
     * requestObservation returns at once while this is false.
     */
    private static boolean enabled;
    /**
     * Set when no location was available, so the next location notification retries.
     */
    private static boolean refreshPending;
    /**
     * Once set, ensureLocality skips the key registration and geocoder creation. shutdown clears
     * it.
     */
    private static boolean localityReady;
    private static ValueSink listener;

    // package-private wrappers used by the callbacks
    static void parseWeather(JSONObject wx) {
        applyObservation(wx);
    }

    static void onLocationUpdate() {
        refreshIfPending();
    }

    static void publishWeather() {
        publishIfReady();
    }

    static void onTimerFired() {
        refresh();
    }

    static void onAppActive() {
        enableWhenUnset();
    }

    static void startRefreshTimer() {
        startTimer();
    }

    static void stopBackgroundTimer() {
        stopTimer();
    }

    /**
     * The app-active path turns fetching on only when no location service is set.
     */
    private static void enableWhenUnset() {
        if (AppUtils.locationService == null) {
            enabled = true;
        }
    }

    // ----- lifecycle -----

    static void init() {
        AppLog.logMessage("Weather init");
        // Fetching is enabled and the timer started before subscribing. App-active also restarts
        // the timer, because entering the background stops it.
        enabled = true;
        startTimer();
        listener = new ValueSink() {
            @Override
            public void put(String id, Object value) {
                switch (id) {
                    case "ModelLocationServicesReceivingNotification":
                        WeatherManager.onLocationUpdate();
                        break;
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        WeatherManager.onAppActive();
                        WeatherManager.startRefreshTimer();
                        break;
                    case "ABApplicationDidEnterBackgroundNotification":
                        WeatherManager.stopBackgroundTimer();
                        break;
                    default:
                        break;
                }
            }
        };
        NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", listener);
        NotificationCenter.subscribe("ABApplicationDidEnterBackgroundNotification", listener);
        NotificationCenter.subscribe("ModelLocationServicesReceivingNotification", listener);
    }
    /**
     * Detaches the geocoder listener rather than cancelling the lookup, so a late geocoder result
     * reaches no listener. Every in-flight flag is reset so that a later init can fetch again.
     */
    static void shutdown() {
        stopTimer();
        if (listener != null) {
            NotificationCenter.unsubscribeAll(listener);
            listener = null;
        }
        current = null;
        lastWeather = null;
        if (observationRequest != null) {
            observationRequest.cancel();
            observationRequest = null;
        }
        if (localityRequest != null) {
            localityRequest.setListener(null);
            localityRequest = null;
        }
        fetching = false;
        requestingLocality = false;
        localityReady = false;
    }

    static void enable() { enabled = true; }

    /**
     * Sets up the reverse geocoder once after each init, after the feature gate allows it. Activity
     * types not listed leave it unset, so weather is never fetched for them.
     */
    private static boolean ensureLocality() {
        // When the Weather feature is unavailable, this returns the current localityReady without
        // setting anything up.
        if (localityReady || !FeatureGate.isAvailable(Feature.Weather)) return localityReady;

        String geoKeyName = null;
        String geoKeyValue = null;

        ActivityType2 activityType = AppUtils.getAppType();
        // Activity types with no case leave geoKeyName null, so no geocoder is created and
        // requestObservation stops there.
        switch (activityType) {
            case Run5K:
                geoKeyName = "GEOCODER_APP_ID";
                geoKeyValue = "GEOCODER_CLIENT_KEY_RUN5K";
                break;
            case Run:
                geoKeyName = "GEOCODER_APP_ID";
                geoKeyValue = "GEOCODER_CLIENT_KEY_RUN";
                break;
            case Walk:
                geoKeyName = "GEOCODER_APP_ID";
                geoKeyValue = "GEOCODER_CLIENT_KEY_WALK";
                break;
            case Cycle:
                geoKeyName = "GEOCODER_APP_ID";
                geoKeyValue = "GEOCODER_CLIENT_KEY_CYCLE";
                break;
        }

        if (geoKeyName != null) {
            // The key pair is registered before the geocoder is created.
            ServiceKeys.Registry.register(geoKeyName, geoKeyValue, MeterApplication.getContext());
            localityRequest = new ReverseGeocoder();
            localityReady = true;
        }
        return localityReady;
    }

    // ----- observation -----

    static WeatherData getWeather() { return lastWeather; }

    /**
     * Retries only a request that was deferred for lack of a location.
     */
    private static void refreshIfPending() {
        if (refreshPending) requestObservation(false);
    }

    /**
     * Every key is optional, and a missing or empty key leaves that WeatherData field as it was.
     * The observation time is stored with the device's default time zone.
     */
    private static void applyObservation(JSONObject wx) {
        String time = wx.optString("time");
        if (time.length() > 0) {
            current.setTime(AppUtils.parseDate(time));
            current.setTimeZone(TimeZone.getDefault());
        }
        String conditionCode = wx.optString("conditionCode");
        if (conditionCode.length() > 0) current.setConditionCode(conditionCode);
        if (wx.has("temperature")) {
            double celsius = wx.optDouble("temperature");
            // The temperature arrives in Celsius and is rounded, so 21.6 becomes 22. The
            // Fahrenheit value is derived from the unrounded Celsius.
            current.setTemperatureC((int) Math.round(celsius));
            current.setTemperatureF((int) Math.round(AppUtils.celsiusToFahrenheit(celsius)));
        }
        if (wx.has("humidity")) {
            int humidity = wx.optInt("humidity");
            current.setHumidity(humidity);
        }
        if (wx.has("windSpeed")) {
            double kph = wx.optDouble("windSpeed");
            // km/h times 1000 gives metres per hour. That is divided by 1852 for knots and by
            // 1609.344 for mph. For example, 10 km/h gives 10000 m, so 5.4 rounds to 5 knots and
            // 6.2 rounds to 6 mph.
            double meters = kph * 1000;
            current.setWindKnots((int) Math.round(meters / 1852));
            current.setWindMph((int) Math.round(meters / 1609.344));
            current.setWindKph((int) Math.round(kph));
        }
        String windDirectionCode = wx.optString("windDirectionCode");
        if (windDirectionCode.length() > 0) current.setWindDirection(windDirectionCode);
        if (wx.has("daylight")) {
            boolean daylight = wx.optBoolean("daylight");
            current.setDaylight(daylight);
        }
        String sunrise = wx.optString("sunrise");
        if (sunrise.length() > 0) current.setSunrise(AppUtils.parseDate(sunrise));
        String sunset = wx.optString("sunset");
        if (sunset.length() > 0) current.setSunset(AppUtils.parseDate(sunset));
        // Logs both temperatures joined by ", ".
        AppLog.logFormatted("Weather observation", "%s",
            AppUtils.appendFormat(
                AppUtils.appendFormat("", ", ", "%d F", current.getTemperatureF()),
                ", ", "%d C", current.getTemperatureC()));
    }

    static void requestObservation(boolean force) {
        // Returns when disabled or when either request is still running, so at most one fetch and
        // one lookup run at a time.
        if (!enabled) return;
        if (fetching || requestingLocality) return;

        TrackPoint location = RunModel.getLocationSession();
        // With no location, the request is deferred until the next location notification.
        if (location == null) { refreshPending = true; return; }
        refreshPending = false;
        // An invalid point or a poor accuracy score returns without setting refreshPending, so the
        // timer is what retries.
        if (!AppUtils.isValidPoint(location)) return;
        if (GpsStatusTracker.horizontalAccuracyScore(location.getAccuracy()) < AppUtils.minGPSStatusForStart) return;

        if (!ensureLocality()) return;

        // Unless forced, a new fetch starts only when the last observation is more than 1800
        // seconds (30 minutes) old, or more than 8000 away in distanceTo's units. Distance is
        // checked only when the observation is not old.
        if (!force && lastWeather != null) {
            boolean old = -lastWeather.getTimestamp().secondsFromNow() > 30 * 60;
            boolean far = !old && location.distanceTo(lastWeather.getLatitude(), lastWeather.getLongitude()) > 4 * 2000;
            if (!old && !far) return;
        }

        // A fresh observation records the request time and coordinates. The response fills in the
        // rest.
        current = new WeatherData();
        current.setTimestamp(TimePoint.now());
        current.setLatitude(location.getLatitude());
        current.setLongitude(location.getLongitude());

        String hashKey = "WEATHER_HASH_KEY";
        // A token from the app instance id and a key name is sent as the hash parameter.
        String hash = HashUtils.createToken(AppUtils.appInstanceId, hashKey);
        String latitude = AppUtils.formatCoordinate(location.getLatitude(), false);
        String longitude = AppUtils.formatCoordinate(location.getLongitude(), false);
        // The format arguments fill the URL placeholders in order: host, language, instance id,
        // product id, hash, latitude, longitude and time zone id.
        String url = AppUtils.format(new String(new char[] { 'h', 't', 't', 'p', 's', ':', '/', '/', '%', 's', '/', 'w', 'e', 'a', 't', 'h', 'e', 'r', '/', '?', 'l', 'a', 'n', 'g', '=', '%', 's', '&', 'a', 'p', 'p', '-', 'i', 'n', 's', 't', 'a', 'n', 'c', 'e', '-', 'i', 'd', '=', '%', 's', '&', 'p', 'r', 'o', 'd', 'u', 'c', 't', '=', '%', 's', '&', 'h', 'a', 's', 'h', '=', '%', 's', '&', 'v', 'e', 'r', 's', 'i', 'o', 'n', '=', '1', '&', 'l', 'a', 't', '=', '%', 's', '&', 'l', 'o', 'n', '=', '%', 's', '&', 't', 'z', '=', '%', 's' }),
            AppUtils.serverHost(), LocaleHelper.getSupportedLanguage(), AppUtils.appInstanceId, AppUtils.getProductId(), hash, latitude, longitude, TimeZone.getDefault().getID());
        // Any earlier connection is cancelled before the new one replaces it.
        if (observationRequest != null) observationRequest.cancel();
        fetching = true;
        observationRequest = HttpConnection.create(url, true, new HttpConnection.Listener() {
            @Override
            void onError(HttpConnection connection, Exception ex) {
                // An error discards the partial observation. The failure notice carries the
                // localized message when an exception is present, and no payload otherwise.
                fetching = false;
                discardObservation();
                if (observationRequest != null) { observationRequest.cancel(); observationRequest = null; }
                if (ex != null) {
                    AppLog.logFormatted("Weather httpConnectionDidFail", "exception, %s", ex.toString());
                    NotificationCenter.post("WeatherObservationFailureNotification", ex.getLocalizedMessage());
                } else {
                    AppLog.log("Weather httpConnectionDidFail");
                    NotificationCenter.fire("WeatherObservationFailureNotification");
                }
            }

            @Override
            void onComplete(HttpConnection connection) {
                boolean success = false;
                String reason = null;
                fetching = false;
                int status = connection.getStatusCode();
                // Success needs status 200, headers, a JSON content type, a non-empty body and a
                // weather object without an error field. Each failed step records its reason.
                if (status == 200) {
                    Map<String, String> headers = connection.getResponseHeaders();
                    if (headers != null) {
                        String contentType = headers.get("Content-Type");
                        if (AppUtils.isNotEmpty(contentType) && contentType.startsWith("application/json")) {
                            byte[] raw = connection.getResponseBody();
                            if (AppUtils.isNotEmpty(raw)) {
                                String jsonString = AppUtils.bytesToString(raw);
                                try {
                                    JSONObject json = new JSONObject(jsonString);
                                    String error = json.optString("error");
                                    if (error.length() > 0) {
                                        reason = error;
                                        AppLog.logFormatted("Weather httpConnectionDidFinish", "%s", reason);
                                    } else {
                                        JSONObject wx = json.optJSONObject("weather");
                                        if (wx != null) {
                                            // The fields are parsed into current, and then
                                            // publishing is attempted. Publishing waits if the
                                            // locality lookup is still running.
                                            parseWeather(wx);
                                            publishWeather();
                                            success = true;
                                        } else {
                                            reason = "no weather";
                                            AppLog.logFormatted("Weather httpConnectionDidFinish", "%s", reason);
                                        }
                                    }
                                } catch (JSONException ignored) {
                                }
                            } else {
                                reason = "no data";
                                AppLog.logFormatted("Weather httpConnectionDidFinish", "%s", reason);
                            }
                        } else {
                            reason = "no contentType";
                            AppLog.logFormatted("Weather httpConnectionDidFinish", "%s", reason);
                        }
                    } else {
                        reason = "no responseHeaders";
                        AppLog.logFormatted("Weather httpConnectionDidFinish", "%s", reason);
                    }
                } else {
                    reason = HttpConnection.statusMessage(status, null);
                    AppLog.logFormatted("Weather httpConnectionDidFinish", "%s", reason);
                }
                if (observationRequest != null) { observationRequest.cancel(); observationRequest = null; }
                // Every outcome except success discards current before the failure is posted.
                if (!success) {
                    discardObservation();
                    NotificationCenter.post("WeatherObservationFailureNotification", reason);
                }
            }
        });

        // The lookup runs alongside the HTTP request. Whichever callback finishes last performs
        // the publish.
        if (localityRequest != null) {
            requestingLocality = true;
            localityRequest.setListener(new ReverseGeocoder.ReverseGeocoderListener() {
                @Override
                void onResult(ReverseGeocoder request, String locality) {
                    requestingLocality = false;
                    if (locality != null) {
                        // Locality is written into the shared current, which publishIfReady later
                        // requires to be non-null.
                        current.setLocality(locality);
                    } else {
                        AppLog.logWithTag("Weather requestObservation", "no locality");
                    }
                    publishWeather();
                }

                @Override
                void onError(ReverseGeocoder request, Exception ex) {
                    requestingLocality = false;
                    AppLog.logFormatted("Weather requestObservation", "exception, %s", ex.toString());
                    publishWeather();
                }
            });
            localityRequest.lookupAddress(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Returns while either request is still running. Otherwise it posts only when a locality was
     * found, and lastWeather changes only then. current is cleared in both cases, so an
     * observation without a locality is dropped.
     */
    private static void publishIfReady() {
        if (fetching || requestingLocality) return;
        if (current.getLocality() != null) NotificationCenter.post("WeatherObservationSuccessNotification", lastWeather = current);
        current = null;
    }

    /**
     * A failed fetch publishes nothing: a pending locality lookup is detached so that its callback
     * cannot post the empty observation.
     */
    private static void discardObservation() {
        // requestingLocality is cleared as well, so the next request is not blocked.
        if (requestingLocality && localityRequest != null) {
            localityRequest.setListener(null);
            requestingLocality = false;
        }
        current = null;
    }

    private static void startTimer() {
        // The timer is created only once, so repeated start calls never stack timers. It fires
        // every 120.0 (RepeatingTimer's units) and calls refresh.
        if (timer == null) {
            timer = new RepeatingTimer(120.0, new RepeatingTimer.TimerListener() {
                @Override
                void onFire(RepeatingTimer t) { onTimerFired(); }
            });
        }
    }

    private static void stopTimer() {
        if (timer != null) { timer.cancel(); timer = null; }
    }

    /**
     * Not forced, so the 30-minute and distance checks still apply.
     */
    private static void refresh() { requestObservation(false); }

}
