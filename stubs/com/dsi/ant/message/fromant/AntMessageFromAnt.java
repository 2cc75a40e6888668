/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.fromant.AntMessageFromAnt (not served by any registry): only
 * the members the project calls, written from their callers and the ANT message protocol.
 */
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.AntMessage;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * A message received from the ANT transceiver.
 */
public abstract class AntMessageFromAnt extends AntMessage {

    protected final byte[] content;

    protected AntMessageFromAnt(AntMessageParcel parcel) {
        this.content = parcel.b();
    }

    @Override
    public byte[] a() {
        return content;
    }

    @Override
    public int c() {
        return j().c();
    }

    /**
     * @return the type of this message
     */
    public abstract MessageFromAntType j();

    @Override
    public String toString() {
        return j() + "(" + d() + ") " + b();
    }
}
