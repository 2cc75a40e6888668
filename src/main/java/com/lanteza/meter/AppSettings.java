/*
 * Keeps the app's settings in one static JSON object mirrored to a single blobStore row keyed by
 * the AppProperties code. loadSettings() must run before any other call, since every accessor
 * dereferences the object and unloadSettings() sets it back to null. Getters turn a missing or
 * unconvertible key into 0, 0.0, false or null instead of throwing, and every put writes the whole
 * object back with one UPDATE.
 */
package com.lanteza.meter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppSettings {
    private static JSONObject settings;

    static void loadSettings() {
        AppLog.logMessage("AppProperties init");

        SqlStatement statement = new SqlStatement("SELECT blob FROM blobStore WHERE blobID=?");
        statement.bindInt(AppPropertyKind.AppProperties.getCode());

        // An existing row is parsed. Otherwise a row with an empty blob is inserted, so that the
        // UPDATE in saveSettings() has a row to change.
        if (statement.step()) {
            settings = statement.getJsonObject();
            statement.close();
        } else {
            statement.close();

            statement = new SqlStatement("INSERT INTO blobStore(blobID, blob) VALUES (?, '')");
            statement.bindInt(AppPropertyKind.AppProperties.getCode());
            statement.step();
            statement.close();
        }

        // Covers both a missing row and a null result from getJsonObject().
        if (settings == null) {
            settings = new JSONObject();
        }
    }

    static void unloadSettings() {
        settings = null;
    }

    static DeviceCapabilities.SubsystemMode getSubsystemMode() {
        // With no stored code the default mode is returned; a stored code goes through fromCode().
        if (hasSetting("deviceSubsystemMode")) {
            return DeviceCapabilities.SubsystemMode.fromCode(getIntSetting("deviceSubsystemMode"));
        } else {
            return DeviceCapabilities.SubsystemMode.Wahoo;
        }
    }

    static boolean hasSetting(String key) {
        return settings.has(key);
    }

    static boolean getBooleanSetting(String key) {
        boolean result = false;
        try {
            result = settings.getBoolean(key);
        } catch (JSONException ignored) {
        }

        return result;
    }

    static double getDoubleSetting(String key) {
        double result = 0.0;
        try {
            result = settings.getDouble(key);
        } catch (JSONException ignored) {
        }

        return result;
    }

    static int getIntSetting(String key) {
        int result = 0;
        try {
            result = settings.getInt(key);
        } catch (JSONException ignored) {
        }
        return result;
    }

    static JSONArray getJsonArraySetting(String key) {
        // optJSONArray and optJSONObject return null for a missing key or for a value of another
        // type.
        return settings.optJSONArray(key);
    }

    static JSONObject getJsonObjectSetting(String key) {
        return settings.optJSONObject(key);
    }

    static String getStringSetting(String key) {
        String result = null;
        try {
            result = settings.getString(key);
        } catch (JSONException ignored) {
        }

        return result;
    }

    static boolean isLogDeviceData() {
        return getBooleanSetting("logDeviceData");
    }

    static int getNewsId() {
        return getIntSetting("newsID");
    }

    static void putBooleanSetting(boolean value, String key) {
        try {
            settings.put(key, value);
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    static void putTimeSetting(TimePoint time, String key) {
        // Stored as the string from formatDate(time, true). There is no typed getter for it, so it
        // is read back with getStringSetting.
        putStringSetting(AppUtils.formatDate(time, true), key);
    }

    static void putDoubleSetting(double value, String key) {
        try {
            // org.json rejects NaN and infinite doubles with JSONException, so such a value is
            // neither stored nor saved.
            settings.put(key, value);
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    static void putIntSetting(int value, String key) {
        try {
            settings.put(key, value);
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    static void putJsonArraySetting(JSONArray array, String key) {
        try {
            settings.put(key, array);
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    static void putJsonObjectSetting(JSONObject value, String key) {
        try {
            settings.put(key, value);
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    private static void putStringSetting(String value, String key) {
        try {
            settings.put(key, value);
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    private static void saveSettings() {
        // Every put rewrites the whole JSON blob, so ten puts mean ten UPDATEs.
        // resetAndDeactivate() lets the cached statement be reused on the next save.
        SqlStatement statement = SqlStatement.getCached("UPDATE blobStore SET blob=? WHERE blobID=?");
        statement.bindJsonObject(settings);
        statement.bindInt(AppPropertyKind.AppProperties.getCode());
        statement.step();
        statement.resetAndDeactivate();
    }

    static void setSubsystemMode(DeviceCapabilities.SubsystemMode value) {
        putIntSetting(value.getCode(), "deviceSubsystemMode");
    }

    static void setLogDeviceData(boolean value) {
        putBooleanSetting(value, "logDeviceData");
    }

    static void setNewsId(int value) {
        putIntSetting(value, "newsID");
    }

    static void setStravaIncludeAppBrand(boolean value) {
        putBooleanSetting(value, "stravaIncludeAppBrand");
    }

    static boolean isStravaIncludeAppBrand() {
        // A missing key reads as true, so the option is on until it is set to false.
        return !hasSetting("stravaIncludeAppBrand") || getBooleanSetting("stravaIncludeAppBrand");
    }
}
