/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.ChannelType (not served by any
 * registry): the channel types with their ANT protocol codes, and the members the project calls.
 */
package com.dsi.ant.message;

/**
 * The type of an ANT channel.
 */
public enum ChannelType {
    BIDIRECTIONAL_SLAVE(0x00),
    BIDIRECTIONAL_MASTER(0x10),
    SHARED_BIDIRECTIONAL_SLAVE(0x20),
    SHARED_BIDIRECTIONAL_MASTER(0x30),
    SLAVE_RECEIVE_ONLY(0x40),
    MASTER_TRANSMIT_ONLY(0x50);

    private final int code;

    ChannelType(int code) {
        this.code = code;
    }

    /**
     * @return the type with this code, or null
     */
    public static ChannelType c(int code) {
        for (ChannelType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }

    /**
     * @return the code sent in an assign channel message
     */
    public int e() {
        return code;
    }
}
