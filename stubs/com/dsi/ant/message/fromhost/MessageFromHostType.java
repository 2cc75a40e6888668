/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.fromhost.MessageFromHostType (not served
 * by any registry): the message ids the project sends or requests, with their ANT protocol ids.
 */
package com.dsi.ant.message.fromhost;

/**
 * The types of message that the host sends to the ANT transceiver.
 */
public enum MessageFromHostType {
    ASSIGN_CHANNEL(0x42),
    CHANNEL_PERIOD(0x43),
    CHANNEL_RF_FREQUENCY(0x45),
    CLOSE_CHANNEL(0x4C),
    REQUEST_MESSAGE(0x4D),
    BROADCAST_DATA(0x4E),
    ACKNOWLEDGED_DATA(0x4F),
    BURST_TRANSFER_DATA(0x50),
    CHANNEL_ID(0x51),
    CW_INIT(0x53),
    ADD_CHANNEL_ID_TO_LIST(0x59),
    CONFIG_ID_LIST(0x5A),
    LOW_PRIORITY_SEARCH_TIMEOUT(0x63),
    CRYSTAL_ENABLE(0x6D),
    LIB_CONFIG(0x6E),
    FREQUENCY_AGILITY(0x70),
    CONFIGURE_EVENT_BUFFER(0x74),
    CHANNEL_SEARCH_PRIORITY(0x75);

    private final int id;

    MessageFromHostType(int id) {
        this.id = id;
    }

    /**
     * @return the message id
     */
    public int c() {
        return id;
    }
}
