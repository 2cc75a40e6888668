/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.fromant.ChannelResponseMessage (not served by any registry): only
 * the members the project calls, written from their callers and the ANT message protocol.
 */
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * A response to a command: channel number, id of the command, response code.
 */
public final class ChannelResponseMessage extends AntMessageFromAnt {

    public ChannelResponseMessage(AntMessageParcel parcel) {
        super(parcel);
    }

    @Override
    public MessageFromAntType j() {
        return MessageFromAntType.CHANNEL_EVENT;
    }

    /**
     * @return the response code
     */
    public ResponseCode n() {
        return ResponseCode.c(content[2] & 0xFF);
    }
}
