/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.AntCommandFailureReason (not served by any registry): only
 * the members the project calls, written from their callers.
 */
package com.dsi.ant.channel;

/**
 * Why a command to a channel failed.
 */
public enum AntCommandFailureReason {
    BACKGROUND_SCAN_IN_USE,
    CANCELLED,
    CHANNEL_RELEASING,
    CHANNEL_RESPONSE,
    INVALID_REQUEST,
    IO_ERROR,
    TRANSFER_FAILED,
    TRANSFER_IN_PROGRESS,
    UNKNOWN
}
