/*
 * Holds the single sequence byte of an FCP response; decode ensures there is at least one payload
 * byte before construction.
 */
package fcp;

import androidx.annotation.NonNull;

public class FcpResponsePacket extends ProtocolPacket {

    private final byte sequence;

    public FcpResponsePacket(@NonNull byte[] data) {
        super(23);
        sequence = data[0];
    }

    @Override
    public String toString() {
        return "FCP_PacketResponsePacket [sequence=" + sequence + "]";
    }
}
