/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.fromant.MessageFromAntType (not served by any registry): only
 * the members the project calls, written from their callers and the ANT message protocol.
 */
package com.dsi.ant.message.fromant;

/**
 * The types of message that the ANT transceiver sends to the host.
 */
public enum MessageFromAntType {
    ANT_VERSION(0x3E),
    CHANNEL_EVENT(0x40),
    BROADCAST_DATA(0x4E),
    ACKNOWLEDGED_DATA(0x4F),
    BURST_TRANSFER_DATA(0x50),
    CHANNEL_STATUS(0x52);

    private final int id;

    MessageFromAntType(int id) {
        this.id = id;
    }

    /**
     * @return the message id
     */
    public int c() {
        return id;
    }
}
