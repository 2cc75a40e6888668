/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.ChannelState (not served by any registry): only
 * the members the project calls, written from their callers and the ANT message protocol.
 */
package com.dsi.ant.message;

/**
 * The state of a channel, as its status reports it.
 */
public enum ChannelState {
    UNASSIGNED(0),
    ASSIGNED(1),
    SEARCHING(2),
    TRACKING(3);

    private final int code;

    ChannelState(int code) {
        this.code = code;
    }

    /**
     * @return the state with this code, or null
     */
    public static ChannelState c(int code) {
        for (ChannelState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return null;
    }
}
