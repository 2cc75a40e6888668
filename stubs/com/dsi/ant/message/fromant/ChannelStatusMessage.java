/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.fromant.ChannelStatusMessage (not served by any registry): only
 * the members the project calls, written from their callers and the ANT message protocol.
 */
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * A channel status: channel number, then the state in the low 2 bits.
 */
public final class ChannelStatusMessage extends AntMessageFromAnt {

    public ChannelStatusMessage(AntMessageParcel parcel) {
        super(parcel);
    }

    @Override
    public MessageFromAntType j() {
        return MessageFromAntType.CHANNEL_STATUS;
    }

    /**
     * @return the channel state
     */
    public ChannelState v() {
        return ChannelState.c(content[1] & 0x03);
    }
}
