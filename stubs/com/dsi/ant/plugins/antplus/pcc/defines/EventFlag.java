/*
 * Stand-in for the ANT+ plugin library's com.dsi.ant.plugins.antplus.pcc.defines.EventFlag (not served by any
 * registry): only the members the project calls, written from their callers.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * Flags on an event from an ANT+ device.
 */
public enum EventFlag {
    WAS_BUFFERED,
    UNRECOGNIZED
}
