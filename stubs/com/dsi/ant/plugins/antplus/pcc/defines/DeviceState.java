/*
 * Stand-in for the ANT+ plugin library's com.dsi.ant.plugins.antplus.pcc.defines.DeviceState (not served by any
 * registry): only the members the project calls, written from their callers.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * The state of the connection to an ANT+ device.
 */
public enum DeviceState {
    DEAD,
    CLOSED,
    SEARCHING,
    TRACKING,
    PROCESSING_REQUEST,
    UNRECOGNIZED
}
