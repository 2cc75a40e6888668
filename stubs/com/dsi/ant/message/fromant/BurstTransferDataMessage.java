/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.fromant.BurstTransferDataMessage (not served by any registry): only
 * the members the project calls, written from their callers and the ANT message protocol.
 */
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public final class BurstTransferDataMessage extends DataMessage {

    public BurstTransferDataMessage(AntMessageParcel parcel) {
        super(parcel);
    }

    @Override
    public MessageFromAntType j() {
        return MessageFromAntType.BURST_TRANSFER_DATA;
    }
}
