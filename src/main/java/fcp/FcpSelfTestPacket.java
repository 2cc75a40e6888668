/*
 * Represents an FCP self-test reply that stores no fields from its payload.
 */
package fcp;

import androidx.annotation.NonNull;

public class FcpSelfTestPacket extends ProtocolPacket {

    public FcpSelfTestPacket(@NonNull byte[] data) {
        super(25);
    }

    @Override
    public String toString() {
        return "FCP_SelfTestInfoPacket []";
    }

}
