/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.BurstState (not served by any registry): only
 * the members the project calls, written from their callers.
 */
package com.dsi.ant.channel;

/**
 * Whether a burst transfer is in progress on the adapter.
 */
public final class BurstState {

    private final boolean processing;

    public BurstState(boolean processing) {
        this.processing = processing;
    }

    @Override
    public String toString() {
        return "Burst state: processing=" + processing;
    }
}
