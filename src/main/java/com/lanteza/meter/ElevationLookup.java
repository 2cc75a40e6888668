/*
 * Resolves the elevation of a coordinate, first from a local SQL table of earlier results and
 * otherwise from the Google Maps Elevation web service, and reports the answer or a failure to a
 * Listener. Each successful web answer is stored with a bounding box around the point, so later
 * lookups anywhere inside that box reuse it. Each lookup that has a listener logs to analytics
 * whether the cache answered it.
 */
package com.lanteza.meter;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ElevationLookup
{
    
    private Listener listener;
    private HttpConnection request;
    
    /**
     * Builds the box from AppUtils.latLngPair around the point at the given resolution and stores
     * both the point and the box corners, so queryElevation can match by containment instead of by
     * exact coordinates.
     */
    private static void storeElevation(double latitude, double longitude, double elevation, double resolution) {
        AppUtils.LatLngPair equivalentLngLats = AppUtils.latLngPair(latitude, longitude, resolution);
        LatLng northWest = equivalentLngLats.northWest;
        double nwLatitude = northWest.latitude;
        double nwLongitude = northWest.longitude;
        LatLng southEast = equivalentLngLats.southEast;
        double seLatitude = southEast.latitude;
        double seLongitude = southEast.longitude;
        SqlStatement sql = SqlStatement.getCached("INSERT INTO elevationLookup(lat, lng, elevation, resolution, nwLat, nwLng, seLat, seLng) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        sql.bindDouble(latitude);
        sql.bindDouble(longitude);
        sql.bindDouble(elevation);
        sql.bindDouble(resolution);
        sql.bindDouble(nwLatitude);
        sql.bindDouble(nwLongitude);
        sql.bindDouble(seLatitude);
        sql.bindDouble(seLongitude);
        sql.step();
        sql.resetAndDeactivate();
    }
    
    /**
     * Matches rows whose box contains the point, meaning latitude lies between seLat and nwLat and
     * longitude between nwLng and seLng. When boxes overlap, the row with the smallest resolution
     * wins. Returns null when no row matches.
     */
    private static Double queryElevation(double latitude, double longitude) {
        SqlStatement sql = SqlStatement.getCached("SELECT elevation FROM elevationLookup WHERE ? <= nwLat AND ? >= seLat AND ? >= nwLng AND ? <= seLng ORDER BY resolution ASC LIMIT 1");
        sql.bindDouble(latitude);
        sql.bindDouble(latitude);
        sql.bindDouble(longitude);
        sql.bindDouble(longitude);
        Double elevation = null;
        if (sql.step()) {
            elevation = sql.getDouble();
        }
        sql.resetAndDeactivate();
        return elevation;
    }
    
    /**
     * The listener is detached before cancelling so the cancelled request cannot call back into
     * this object.
     */
    void cancel() {
        if (request != null) {
            request.setListener(null);
            request.cancel();
            request = null;
        }
    }
    
    void lookup(final double latitude, final double longitude) {
        // Without a listener no result could be delivered, so neither the cache nor the network is
        // consulted.
        if (listener == null) {
            return;
        }
        Double elev = queryElevation(latitude, longitude);
        if (elev != null) {
            if (listener != null) {
                listener.onElevation(this, elev);
            }
            Bundle params = new Bundle();
            params.putInt("elevation_lookup", 1);
            Analytics.logEventWithParams("ab_elevation_lookup", params);
            return;
        }
        Bundle params = new Bundle();
        params.putInt("elevation_lookup", 0);
        Analytics.logEventWithParams("ab_elevation_lookup", params);
        String url = AppUtils.format("https://maps.googleapis.com/maps/api/elevation/json?locations=%f,%f&key=YOUR_API_KEY", latitude, longitude);
        if (request != null) {
            request.cancel();
        }
        // The callbacks capture latitude and longitude from this call, so the stored box belongs
        // to the coordinate that was requested even if a later lookup has started.
        request = HttpConnection.create(url, true, new HttpConnection.Listener() {
            @Override
            void onError(HttpConnection httpConnection, Exception exception) {
                if (exception != null) {
                    AppLog.logFormatted("ElevationLookup httpConnection", "didFail, message=\"%s\"", exception.getLocalizedMessage());
                } else {
                    AppLog.logWithTag("ElevationLookup httpConnection", "didFail");
                }
                if (listener != null) {
                    listener.onError(ElevationLookup.this, exception);
                }
            }
            
            @Override
            void onComplete(HttpConnection httpConnection) {
                int httpStatusCode = httpConnection.getStatusCode();
                Map<String, String> headers = httpConnection.getResponseHeaders();
                // A missing header map or Content-Type is treated as an empty type, which counts
                // as neither text nor JSON.
                String contentType = headers != null ? httpConnection.getResponseHeaders().get("Content-Type") : null;
                if (contentType == null) {
                    contentType = "";
                }
                // The body is decoded only for text-like types and only when it is non-empty;
                // otherwise textResponse stays null and the response cannot succeed.
                boolean isText = contentType.startsWith("text/") || contentType.startsWith("application/json") || contentType.startsWith("application/x-www-form-urlencoded");
                byte[] responseBody = httpConnection.getResponseBody();
                int dataLength = responseBody != null ? responseBody.length : 0;
                String textResponse = null;
                if (dataLength > 0 && isText) {
                    textResponse = AppUtils.bytesToString(responseBody);
                }
                boolean lookupSuccess = false;
                // Success needs status 200, a JSON content type, a decoded body, a top-level
                // status of "OK" and a first result that has an elevation. Any other case,
                // including a JSONException, takes the failure path below.
                if (httpStatusCode == 200 && contentType.startsWith("application/json") && textResponse != null) {
                    try {
                        JSONObject response = new JSONObject(textResponse);
                        String status = AppUtils.optTextOrNull(response, "status");
                        if (status != null && status.equals("OK")) {
                            JSONArray results = response.optJSONArray("results");
                            if (results != null && results.length() > 0) {
                                JSONObject result = results.getJSONObject(0);
                                if (result != null && result.has("elevation")) {
                                    double elevation = result.getDouble("elevation");
                                    // Resolution defaults to 50 and is raised to at least 50, so
                                    // no stored box is smaller than one built at 50. Example: a
                                    // reported resolution of 9.5 is stored as 50, while 152.7
                                    // stays 152.7.
                                    double resolution = 50.0;
                                    if (result.has("resolution")) {
                                        resolution = result.getDouble("resolution");
                                        if (resolution < 50.0) {
                                            resolution = 50.0;
                                        }
                                    }
                                    storeElevation(latitude, longitude, elevation, resolution);
                                    if (listener != null) {
                                        listener.onElevation(ElevationLookup.this, elevation);
                                    }
                                    lookupSuccess = true;
                                }
                            }
                        }
                    } catch (JSONException ignored) {}
                }
                if (lookupSuccess == false) {
                    // Bodies longer than 512 characters are cut to 512 before logging.
                    if (textResponse != null && textResponse.length() > 512) {
                        textResponse = AppUtils.truncate(textResponse, 512);
                    }
                    // the request URL carries the API key, which must not reach the log
                    String urlString = httpConnection.getUrlString();
                    if (urlString != null) {
                        urlString = urlString.replaceAll("key=[^&]*", "key=REDACTED");
                    }
                    AppLog.logFormatted("ElevationLookup httpConnectionDidFinish", "failed, status=%d, url=%s, contentType=\"%s\", dataLength=%d", httpStatusCode, urlString, contentType, dataLength);
                    AppLog.logFormatted("ElevationLookup httpConnectionDidFinish", "textResponse, %s", textResponse != null ? textResponse : "");
                    if (listener != null) {
                        // The error passed to the listener carries only the HTTP status. For
                        // example, a 200 response that failed to parse reports "status=200".
                        listener.onError(ElevationLookup.this, new Exception(AppUtils.format("status=%d", httpStatusCode)));
                    }
                }
            }
            
        });
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A cache hit calls onElevation before lookup returns; web results arrive later through the
     * request callbacks.
     */
    abstract static class Listener
    {
        abstract void onElevation(ElevationLookup lookup, double elevation);

        abstract void onError(ElevationLookup lookup, Exception exception);
    }
}
