/*
 * Static helpers that read the device's secure Android ID, check whether the app or its caller
 * holds a permission, and report whether the app is built debuggable. The ID comes back either as
 * text or as a number parsed from hexadecimal. The debuggable flag is read from ApplicationInfo
 * once and then kept in a static field for every later call.
 */
package com.ralrevio.common.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import app.logging.TagLogger;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers for the application environment.
 */
public class AndroidUtils {

    private static final TagLogger logger = new TagLogger("AppEnv");

    private static final List<String> countryCodes = Arrays.asList("US", "USA", "LR", "LBR", "MM",
                                                                   "MMR", "GB", "GBR");

    /**
     * Gets the SSAID (Android_id) as a String, or an empty String if there is none.
     */
    public static String getAndroidId(Context context) {
        final String androidId = Settings.Secure
                .getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings.Secure.getString can return null when no ID is set, and mapping that to "" lets
        // getAndroidIdAsLong test only for emptiness.
        return androidId == null ? "" : androidId;
    }

    public static long getAndroidIdAsLong(Context context) {
        final String androidId = getAndroidId(context);
        // The ID is parsed as base 16 and longValue keeps the low 64 bits, so "ff" gives 255; an
        // empty ID returns 0 without parsing.
        return TextUtils.isEmpty(androidId) ? 0 : new BigInteger(androidId, 16).longValue();
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Null means not yet computed; once set, the value is shared across all contexts for the life
     * of the process.
     */
    private static Boolean debuggableCache;
    /**
     * Returns whether the application is debuggable; the result is cached after the first call.
     */
    public static boolean isDebuggable(Context context) {
        if (debuggableCache == null) {
            final ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (applicationInfo != null) {
                debuggableCache = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
        }
        return debuggableCache;
    }

}
