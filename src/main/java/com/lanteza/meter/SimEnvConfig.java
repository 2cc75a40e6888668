/*
 * Holds a JSON object read from SimEnv.json in the sim environment directory and offers typed
 * lookups on it. init loads it and reset drops it, and until a load succeeds every getter returns
 * null. A getter also returns null when its key is absent, so callers can tell a missing setting
 * from a false, zero or empty one.
 */
package com.lanteza.meter;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

final class SimEnvConfig
{
    private static JSONObject config;

    static Boolean getBoolean(String key)
    {
        // optBoolean converts the stored value, so a present key that holds a non-boolean yields
        // false, not null.
        return config != null && config.has(key)
                ? config.optBoolean(key)
                : null;
    }

    static void init()
    {
        AppLog.logMessage("SimEnv init");
        loadConfig();
    }

    static void reset()
    {
        clearConfig();
    }

    private static void clearConfig()
    {
        config = null;
    }

    private static void loadConfig()
    {
        // Each step needs the one before it: the sim environment is available, its directory is
        // non-empty, the file exists, and its text is non-empty. If any step fails, config keeps
        // whatever value it had.
        if (AppUtils.isSimEnvAvailable()) {
            final String path = AppUtils.getSimEnvDirectory(true);
            if (AppUtils.isNotEmpty(path)) {
                final String configPath = path + "/SimEnv.json";
                if (new File(configPath).exists()) {
                    final String configText = AppUtils.readTextFile(configPath);
                    if (AppUtils.isNotEmpty(configText)) {
                        try {
                            config = new JSONObject(configText);
                        }
                        catch (final JSONException e) {
                            // A parse error is not thrown. It is shown in a dialog queued through
                            // MeterBaseActivity.queueActivityRun, and config keeps its previous
                            // value.
                            MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {

                                @Override
                                void run(MeterBaseActivity activity)
                                {
                                    final AppAlertDialog d = new AppAlertDialog(activity);
                                    d.setTitle("SimEnv JSON Error");
                                    d.setMessage(e.toString());
                                    d.setPositiveLabel(AppUtils.localize("OK"));
                                    d.show();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    static Integer getInt(String key)
    {
        // optInt coerces the stored value, so a present key that is not numeric yields 0, not
        // null.
        return config != null && config.has(key)
                ? config.optInt(key)
                : null;
    }

    static String getString(String key)
    {
        return config != null && config.has(key)
                ? config.optString(key)
                : null;
    }
}
