/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.fromant.DataMessage (not served by any registry): only
 * the members the project calls, written from their callers and the ANT message protocol.
 */
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.Arrays;

/**
 * A data message: channel number, 8 payload bytes, then optional extended data.
 */
public abstract class DataMessage extends AntMessageFromAnt {

    private static final int PAYLOAD_OFFSET = 1;

    private static final int PAYLOAD_LENGTH = 8;

    protected DataMessage(AntMessageParcel parcel) {
        super(parcel);
    }

    /**
     * @return the extended data, or null
     */
    public ExtendedData n() {
        return v() ? new ExtendedData(content, PAYLOAD_OFFSET + PAYLOAD_LENGTH) : null;
    }

    /**
     * @return the 8 payload bytes
     */
    public byte[] p() {
        return Arrays.copyOfRange(content, PAYLOAD_OFFSET, PAYLOAD_OFFSET + PAYLOAD_LENGTH);
    }

    /**
     * @return whether extended data follows the payload
     */
    public boolean v() {
        return content.length > PAYLOAD_OFFSET + PAYLOAD_LENGTH && content[PAYLOAD_OFFSET + PAYLOAD_LENGTH] != 0;
    }
}
