/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.fromant.AntVersionMessage (not served by any registry): only
 * the members the project calls, written from their callers and the ANT message protocol.
 */
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

import java.nio.charset.StandardCharsets;

/**
 * The transceiver's version: a zero-terminated ASCII string.
 */
public final class AntVersionMessage extends AntMessageFromAnt {

    public AntVersionMessage(AntMessageParcel parcel) {
        super(parcel);
    }

    @Override
    public MessageFromAntType j() {
        return MessageFromAntType.ANT_VERSION;
    }

    /**
     * @return the version string
     */
    public String p() {
        int length = 0;
        while (length < content.length && content[length] != 0) {
            length++;
        }
        return new String(content, 0, length, StandardCharsets.US_ASCII);
    }
}
