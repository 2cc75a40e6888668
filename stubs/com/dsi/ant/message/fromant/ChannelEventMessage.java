/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.fromant.ChannelEventMessage (not served by any registry): only
 * the members the project calls, written from their callers and the ANT message protocol.
 */
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * A channel event: channel number, message id 1, event code.
 */
public final class ChannelEventMessage extends AntMessageFromAnt {

    public ChannelEventMessage(AntMessageParcel parcel) {
        super(parcel);
    }

    @Override
    public MessageFromAntType j() {
        return MessageFromAntType.CHANNEL_EVENT;
    }

    /**
     * @return the event code
     */
    public EventCode n() {
        return EventCode.c(content[2] & 0xFF);
    }
}
