/*
 * Stand-in for the ANT+ plugin library's com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus (not served by any
 * registry): only the members the project calls, written from their callers.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * The battery status an ANT+ device reports.
 */
public enum BatteryStatus {
    NEW,
    GOOD,
    OK,
    LOW,
    CRITICAL,
    INVALID,
    UNRECOGNIZED
}
