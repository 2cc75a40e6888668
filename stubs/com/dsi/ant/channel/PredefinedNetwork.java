/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.PredefinedNetwork (not served by any registry): only
 * the members the project calls, written from their callers.
 */
package com.dsi.ant.channel;

/**
 * The networks whose keys the ANT radio service holds, by their network number there.
 */
public enum PredefinedNetwork {
    PUBLIC(0),
    ANT_PLUS(1);

    private final int networkNumber;

    PredefinedNetwork(int networkNumber) {
        this.networkNumber = networkNumber;
    }

    /**
     * @return the service's number for this network
     */
    public int b() {
        return networkNumber;
    }
}
