/*
 * Wraps one named private SharedPreferences file, which is opened in the constructor with its load
 * time logged. It offers typed reads, plus writes that skip the write when the stored value
 * already matches. The put methods read through contains and the getters first, so their return
 * value tells callers whether anything was written.
 */
package com.ralrevio.common.android;

import android.content.Context;
import android.content.SharedPreferences;

import units.TimePeriod;

import app.logging.Logger;
import app.logging.TagLogger;

public class AppPrefs {

    private static final TagLogger logger = new TagLogger("Prefs");

    private final Context context;

    private final String name;

    private final SharedPreferences prefs;

    public AppPrefs(Context context, String name) {
        this.context = context;
        this.name = name;
        final long start = TimePeriod.nowMillis();
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // getAll is called only to count the records for this verbose log line.
        logger.verbose("Prefs", name, prefs.getAll().size(), "records took", TimePeriod.elapsedSince(start), "ms");
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public boolean getBoolean(String key, boolean defaultVal) {
        return prefs.getBoolean(key, defaultVal);
    }

    public int getInt(String key, int defaultVal) {
        try {
            return prefs.getInt(key, defaultVal);
        } catch (Exception e) {
            Logger.error("Prefs", "getInt", key, e);
            try {
                return (int) prefs.getLong(key, defaultVal);
            } catch (Exception e2) {
                Logger.error("Prefs", "getInt", key, e);
                return defaultVal;
            }
        }
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public String getStringOrDefault(String key, String defaultVal) {
        return prefs.getString(key, defaultVal);
    }

    /**
     * @return true if value was changed or not present
     */
    public boolean putInt2(String key, int val) {
        // A missing key counts as changed even when val equals 0, so the first write always
        // happens. For a present key that getInt cannot read, the comparison is against the
        // default 0.
        boolean valueChanged = !contains(key) || getInt(key, 0) != val;
        if (valueChanged) {
            try {
                // apply updates the in-memory values at once and writes to disk in the background,
                // so the return value reflects the decision to write, not a finished disk write.
                prefs.edit().putInt(key, val).apply();
            } catch (Exception e) {
                Logger.error("Prefs", "putInt", key, e);
                prefs.edit().remove(key).putInt(key, val).apply(); // drop the unreadable stored value, then write again
            }
        }
        return valueChanged;
    }

    /**
     * @return true if value was changed or not present
     */
    public boolean putString2(String key, String val) {
        // An absent key counts as changed, and a stored null is read as "". A null val never
        // equals the string that was read, so it always triggers a write.
        boolean valueChanged = !contains(key) || !getStringOrDefault(key, "").equals(val);
        if (valueChanged) {
            prefs.edit().putString(key, val).apply();
        }
        return valueChanged;
    }

    @Override
    public String toString() {
        return "Prefs [" + name + "]";
    }

}
