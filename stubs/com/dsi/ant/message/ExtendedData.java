/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.ExtendedData (not served by any registry): only
 * the members the project calls, written from their callers and the ANT message protocol.
 */
package com.dsi.ant.message;

/**
 * The extended data after a data message's payload: a flag byte, then the channel id (flag 0x80),
 * the RSSI (flag 0x40) and the receive timestamp (flag 0x20), each present when flagged.
 */
public final class ExtendedData {

    private static final int FLAG_CHANNEL_ID = 0x80;

    private static final int FLAG_RSSI = 0x40;

    private ChannelId channelId;

    private Rssi rssi;

    /**
     * This stub never reads the receive timestamp (flag 0x20); the library's ExtendedData parses
     * it too.
     */
    public ExtendedData(byte[] message, int offset) {
        int flags = message[offset] & 0xFF;
        int position = offset + 1;
        if ((flags & FLAG_CHANNEL_ID) != 0 && position + 4 <= message.length) {
            int deviceNumber = (int) MessageUtils.k(message, position, 2);
            channelId = new ChannelId(deviceNumber, message[position + 2] & 0xFF, message[position + 3] & 0xFF);
            position += 4;
        }
        if ((flags & FLAG_RSSI) != 0 && position + 2 <= message.length) {
            rssi = new Rssi(message[position] & 0xFF, message[position + 1]);
        }
    }

    /**
     * @return the channel id, or null
     */
    public ChannelId a() {
        return channelId;
    }

    /**
     * @return the RSSI, or null
     */
    public Rssi b() {
        return rssi;
    }

    @Override
    public String toString() {
        return "Extended data: " + channelId + ", " + rssi;
    }
}
