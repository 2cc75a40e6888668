/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.fromant.BroadcastDataMessage (not served by any registry): only
 * the members the project calls, written from their callers and the ANT message protocol.
 */
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public final class BroadcastDataMessage extends DataMessage {

    public BroadcastDataMessage(AntMessageParcel parcel) {
        super(parcel);
    }

    @Override
    public MessageFromAntType j() {
        return MessageFromAntType.BROADCAST_DATA;
    }
}
