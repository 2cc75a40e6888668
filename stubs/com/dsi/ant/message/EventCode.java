/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.EventCode (not served by any registry): only
 * the members the project calls, written from their callers and the ANT message protocol.
 */
package com.dsi.ant.message;

/**
 * The events a channel reports, with their ANT protocol codes.
 */
public enum EventCode {
    RX_SEARCH_TIMEOUT(0x01),
    RX_FAIL(0x02),
    TX(0x03),
    TRANSFER_RX_FAILED(0x04),
    TRANSFER_TX_COMPLETED(0x05),
    TRANSFER_TX_FAILED(0x06),
    CHANNEL_CLOSED(0x07),
    RX_FAIL_GO_TO_SEARCH(0x08),
    CHANNEL_COLLISION(0x09),
    TRANSFER_TX_START(0x0A),
    UNKNOWN(-1);

    private final int code;

    EventCode(int code) {
        this.code = code;
    }

    /**
     * @return the event with this code, or UNKNOWN
     */
    public static EventCode c(int code) {
        for (EventCode event : values()) {
            if (event.code == code) {
                return event;
            }
        }
        return UNKNOWN;
    }
}
