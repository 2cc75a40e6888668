/*
 * Typed accessors over a wrapped JSONObject. Missing keys give defaults: false for getBoolean, 0.0
 * for getDouble, 0 for getInt, and null for getString, getTimeZone and getDate.
 */
package com.lanteza.meter;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class ObjectDecoder {
    private final JSONObject json;

    ObjectDecoder(JSONObject json) {
        this.json = json;
    }

    boolean getBoolean(String str) {
        return json.optBoolean(str);
    }

    TimePoint getDate(String str) {
        TimePoint timePoint = null;
        if (json.has(str)) {
            String optString = json.optString(str);
            // Uses the encoder's date format, so dates written by JsonEncoder read back with the
            // same pattern.
            DateFormat dateFormat = JsonEncoder.getDateFormat();
            try {
                Date parse = dateFormat.parse(optString);
                timePoint = parse != null ? new TimePoint(parse) : null;
            } catch (ParseException e) {
                // A string that cannot be parsed is logged and the method returns null, just as it
                // does for a missing key.
                AppLog.logFormatted("ABObjectEncoder decodeDateForKey", "%s", e.toString());
            }
        }
        return timePoint;
    }

    double getDouble(String str) {
        return json.optDouble(str, 0.0d);
    }

    int getInt(String str) {
        return json.optInt(str);
    }

    String getString(String str) {
        return json.has(str) ? json.optString(str) : null;
    }

    TimeZone getTimeZone(String str) {
        // Java's TimeZone.getTimeZone returns GMT for an unrecognized ID, so a bad stored value
        // yields GMT rather than null.
        return json.has(str) ? TimeZone.getTimeZone(json.optString(str)) : null;
    }

    JSONArray getJsonArray(String str) {
        // A missing key gives null. A value that is present but is not a JSONArray throws
        // ClassCastException.
        return (JSONArray) json.opt(str);
    }
}
