/*
 * Stand-in for the ANT plugin library's com.dsi.ant.plugins.utility.log.LogAnt (not served by any
 * registry): only the members the project calls, written from their callers.
 */
package com.dsi.ant.plugins.utility.log;

import android.content.Context;

/**
 * The log level of the ANT plugin library.
 */
public final class LogAnt {

    public enum DebugLevel { NONE, VERBOSE }

    private static DebugLevel level = DebugLevel.NONE;

    private LogAnt() {
    }

    public static void setDebugLevel(DebugLevel debugLevel, Context context) {
        level = debugLevel;
    }
}
