/*
 * Models the API reply envelope: a success flag, an optional error and a list of response entries.
 * fromJSON lets Gson fill the top-level fields, then parseResponse rebuilds the list from the
 * "response" member, which may be a single object or an array. The createWithError factories build
 * failed envelopes locally, one returned as a Gson JSON string and one as an object. The accessors
 * read the parsed list, and most of them treat a null list as empty.
 */
package com.lannebex.aeris.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AerisResponse {

    /**
     * Log tag used by every log call in this class.
     */
    private final static String TAG = "AerisResponse";

    public boolean success;
    public ErrorInfo error;
    /**
     * Replaced by parseResponse with a new list holding one entry per "response" object that
     * parsed.
     */
    public List<ResponseData> responses;

    /**
     * Returns null for null input. A failure inside parseResponse is only logged, so the envelope
     * is still returned, holding whatever entries were added before the failure.
     */
    public static AerisResponse fromJSON(JSONObject json) {
        AerisResponse aerisResponse = null;
        if (json != null) {
            // Gson's own pass may already fill responses; parseResponse then overwrites it so that
            // a lone object and an array both end up as a list.
            aerisResponse = new Gson().fromJson(json.toString(), AerisResponse.class);

            try {
                aerisResponse.parseResponse(json);
            } catch (Exception e) {
                app.logging.Logger.logError(TAG, "Failed to parse the response correctly into array or object");
            }

        }
        return aerisResponse;
    }

    public static String createWithError(String code, String description) {
        AerisResponse aerisResponse = new AerisResponse();
        aerisResponse.success = false;
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.code = code;
        errorInfo.description = description;
        aerisResponse.error = errorInfo;
        // Gson omits null fields by default, so responses does not appear in the returned string.
        return new Gson().toJson(aerisResponse);
    }

    public static AerisResponse createObjectWithError(String code, String description) {
        AerisResponse aerisResponse = new AerisResponse();
        aerisResponse.success = false;
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.code = code;
        errorInfo.description = description;
        aerisResponse.error = errorInfo;
        return aerisResponse;
    }

    public boolean isSuccessful() {
        return this.success;
    }

    /**
     * True only when success is set, error is null and at least one entry exists; an empty list
     * gives false.
     */
    public boolean isSuccessfulWithResponses() {
        return this.success && this.error == null
                && this.responses != null && this.responses.size() > 0;
    }

    public ErrorInfo getError() {
        return this.error;
    }

    public int getNumberOfResponses() {
        return (responses == null) ? 0 : responses.size();
    }

    public List<ResponseData> getListOfResponse() {
        return responses;
    }

    public ResponseData getFirstResponse() {
        if (responses == null || responses.size() <= 0) return null;
        return responses.get(0);
    }

    /**
     * Returns null only when the list itself is null; an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public ResponseData getResponse(int index) {

        return (responses != null) ? responses.get(index) : null;
    }

    /**
     * Reads "response" as an object first; getJSONObject throws JSONException when it is an array,
     * which sends control to the array branch. Each array element is parsed on its own, so a bad
     * element is logged and skipped while the rest are still added.
     */
    private void parseResponse(JSONObject json) throws JSONException {
        Gson gson = new Gson();

        responses = new ArrayList<>();

        JSONObject jsonObj = null;
        try {
            jsonObj = json.getJSONObject("response");
            responses.add(gson.fromJson(jsonObj.toString(), ResponseData.class));

            app.logging.Logger.logDebug(TAG + " - response:", jsonObj.toString());
        } catch (JSONException e) {
            // Throws when "response" is missing or is not an array; that exception leaves
            // parseResponse and is caught in fromJSON.
            JSONArray responseJsonArray = json.getJSONArray("response");
            for (int i = 0; i < responseJsonArray.length(); i++) {
                String responseString = "";
                try {

                    // The replacements below match the serialized text, which JSONObject.toString
                    // writes without spaces around the colon, so the patterns must match that
                    // exact form.
                    responseString = responseJsonArray.getJSONObject(i).toString();

                    // Boolean sun times are replaced with null so they parse as numbers and strings
                    responseString = responseString.replace("sunriseISO\":false", "sunriseISO\":null");
                    responseString = responseString.replace("sunriseISO\":true", "sunriseISO\":null");
                    responseString = responseString.replace("sunrise\":false", "sunrise\":null");
                    responseString = responseString.replace("sunrise\":true", "sunrise\":null");
                    responseString = responseString.replace("sunsetISO\":false", "sunsetISO\":null");
                    responseString = responseString.replace("sunsetISO\":true", "sunsetISO\":null");
                    responseString = responseString.replace("sunset\":false", "sunset\":null");
                    responseString = responseString.replace("sunset\":true", "sunset\":null");

                    responses.add(gson.fromJson(responseString, ResponseData.class));

                } catch (Exception eIn) {
                    app.logging.Logger.logError(TAG + "parseResponse(): ", eIn.getMessage());
                    app.logging.Logger.logError(TAG + "parseResponse(): responseString: ", responseString);
                }
            }
        } catch (Exception e) {
            app.logging.Logger.logError(TAG + "parseResponse(): ", e.getMessage());
            app.logging.Logger.logError(TAG + "parseResponse(): response: ", jsonObj.toString());

        }
    }

}
