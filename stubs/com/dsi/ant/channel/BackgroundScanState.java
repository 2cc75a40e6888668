/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.BackgroundScanState (not served by any registry): only
 * the members the project calls, written from their callers.
 */
package com.dsi.ant.channel;

/**
 * The state of background scanning on the adapter.
 */
public final class BackgroundScanState {

    private final boolean configured;

    private final boolean inProgress;

    public BackgroundScanState(boolean configured, boolean inProgress) {
        this.configured = configured;
        this.inProgress = inProgress;
    }

    /**
     * @return whether a background scan is configured
     */
    public boolean d() {
        return configured;
    }

    /**
     * @return whether a background scan is in progress
     */
    public boolean e() {
        return inProgress;
    }

    @Override
    public String toString() {
        return "Background scan state: configured=" + configured + ", in progress=" + inProgress;
    }
}
