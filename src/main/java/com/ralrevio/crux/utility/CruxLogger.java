/*
 * Sets the native log level only if the CruxAndroid library loaded. A failed load is caught once
 * here, so later calls do nothing instead of throwing.
 */
package com.ralrevio.crux.utility;

public class CruxLogger {

    private static final boolean CRUX_OK;

    static {
        boolean ok;
        try {
            System.loadLibrary("CruxAndroid");
            ok = true;
        } catch (UnsatisfiedLinkError e) {
            ok = false;
        }
        CRUX_OK = ok;
    }

    public static void setLogLevel(int logLevel) {
        if (!CRUX_OK)
            return;
        set_log_level(logLevel);
    }

    //
    // Implementation
    //

    private static native void set_log_level(int logLevel);

}
