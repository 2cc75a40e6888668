/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.HighPrioritySearchTimeout (not served by any registry): only
 * the members the project calls, written from their callers and the ANT message protocol.
 */
package com.dsi.ant.message;

/**
 * A high priority search timeout, counted in steps of 2.5 s.
 */
public enum HighPrioritySearchTimeout {
    DISABLED
}
