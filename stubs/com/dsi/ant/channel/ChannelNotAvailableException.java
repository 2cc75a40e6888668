/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.ChannelNotAvailableException (not served by any registry): only
 * the members the project calls, written from their callers.
 */
package com.dsi.ant.channel;

/**
 * No channel, or no adapter, could be had from the ANT radio service.
 */
public class ChannelNotAvailableException extends Exception {

    public ChannelNotAvailableException(String message) {
        super(message);
    }
}
