/*
 * Stand-in for the ANT+ plugin library's com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult (not served by any
 * registry): only the members the project calls, written from their callers.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * The result of asking the ANT+ plugin service for access to a device.
 */
public enum RequestAccessResult {
    SUCCESS,
    DEPENDENCY_NOT_INSTALLED,
    OTHER_FAILURE
}
