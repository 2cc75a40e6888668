/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.LibConfig (not served by any registry):
 * only the members the project calls, written from their callers.
 */
package com.dsi.ant.message;

/**
 * Which extended data the transceiver appends to received messages.
 */
public final class LibConfig {

    private boolean channelIdOutput;

    private boolean rssiOutput;

    private boolean rxTimestampOutput;

    public LibConfig() {
    }

    /**
     * @return whether the receive timestamp is appended
     */
    public boolean c() {
        // Nothing here sets this, so it stays false; the library's LibConfig can enable it.
        return rxTimestampOutput;
    }

    /**
     * @return whether the RSSI is appended
     */
    public boolean d() {
        return rssiOutput;
    }

    /**
     * @return whether the channel id is appended
     */
    public boolean e() {
        return channelIdOutput;
    }

    public void i(boolean enabled) {
        channelIdOutput = enabled;
    }

    public void j(boolean enabled) {
        rssiOutput = enabled;
    }

    @Override
    public String toString() {
        return "Lib Config: Channel ID output=" + channelIdOutput + ", RSSI output=" + rssiOutput
                + ", Rx timestamp output=" + rxTimestampOutput;
    }
}
