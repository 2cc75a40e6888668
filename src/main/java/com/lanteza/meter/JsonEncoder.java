/*
 * Builds one JSONObject through typed put calls, each under a key the caller gives. Objects that
 * implement ResponseHandler write themselves through handle(encoder), which lets encodeArrayList
 * nest a list as an array of child objects. Any JSONException is logged and swallowed, so a failed
 * value is simply absent from the result; getJson returns the live object.
 */
package com.lanteza.meter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonEncoder {

    /**
     * Created lazily and shared by every encoder: second-resolution text with no zone suffix,
     * using AppUtils.locale and the zone in AppUtils.utcTimeZone.
     */
    private static DateFormat dateFormat;
    /**
     * Putting a key that already exists replaces its earlier value.
     */
    private final JSONObject json;

    JsonEncoder() {
        json = new JSONObject();
    }

    static DateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppUtils.locale);
            dateFormat.setTimeZone(AppUtils.utcTimeZone);
        }
        return dateFormat;
    }

    void encodeArrayList(final ArrayList<? extends ResponseHandler> value, final String key) {
        final JSONArray array = new JSONArray();
        // Each item gets its own fresh encoder, so its keys land in a separate child object rather
        // than in this one.
        for (final ResponseHandler item : value) {
            final JsonEncoder encoder = new JsonEncoder();
            item.handle(encoder);
            array.put(encoder.getJson());
        }
        try {
            json.put(key, array);
        } catch (JSONException e) {
            AppLog.logFormatted("ABObjectEncoder encodeArrayList", "%s", e.toString());
        }
    }

    void encodeBoolean(final boolean value, final String key) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            AppLog.logFormatted("ABObjectEncoder encodeBoolean", "%s", e.toString());
        }
    }

    void encodeDate(final TimePoint value, final String key) {
        try {
            final DateFormat format = getDateFormat();
            json.put(key, format.format(value));
        } catch (JSONException e) {
            AppLog.logFormatted("ABObjectEncoder encodeString", "%s", e.toString());
        }
    }

    /**
     * org.json rejects NaN and infinite doubles with JSONException, so such values are only logged
     * and the key is left out.
     */
    void encodeDouble(final double value, final String key) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            AppLog.logFormatted("ABObjectEncoder encodeDouble", "%s", e.toString());
        }
    }

    void encodeInt(final int value, final String key) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            AppLog.logFormatted("ABObjectEncoder encodeInt", "%s", e.toString());
        }
    }

    void encodeString(final String value, final String key) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            AppLog.logFormatted("ABObjectEncoder encodeString", "%s", e.toString());
        }
    }

    void encodeTimeZone(final TimeZone value, final String key) {
        try {
            json.put(key, value.getID());
        } catch (JSONException e) {
            AppLog.logFormatted("ABObjectEncoder encodeString", "%s", e.toString());
        }
    }

    JSONObject getJson() {
        return json;
    }

}
