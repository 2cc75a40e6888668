/*
 * Stand-in for the ANT radio library's com.dsi.ant.AntSupportChecker (not served by any registry):
 * only the members the project calls, written from their callers.
 */
package com.dsi.ant;

import android.content.Context;

/**
 * Tells whether this device has an ANT radio, built in or as the ANT platform library.
 */
public final class AntSupportChecker {

    private static final String FEATURE_ANT_RADIO = "com.dsi.ant.antradio";

    private static final String FEATURE_ANT_PLATFORM = "com.dsi.ant.antradio_library";

    private AntSupportChecker() {
    }

    /**
     * @return whether the device declares a built-in ANT radio
     */
    public static boolean a(Context context) {
        return context.getPackageManager().hasSystemFeature(FEATURE_ANT_RADIO);
    }

    /**
     * @return whether the device declares the ANT platform library
     */
    public static boolean b(Context context) {
        return context.getPackageManager().hasSystemFeature(FEATURE_ANT_PLATFORM);
    }
}
