/*
 * Event carrying one numbered chunk of activity data: a one-byte sequence number followed by
 * whatever bytes remain in the packet.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class ActivityPartPacket extends TxcpEventPacket {

    private final int sequenceNumber;

    private final byte[] data;

    public ActivityPartPacket(Decoder decoder) {
        super(0x87);

        sequenceNumber = decoder.readUnsignedByte();
        // When no bytes follow the sequence number, data is null rather than an empty array, so
        // callers of getData must handle null.
        if (decoder.remaining() > 0) {
            data = decoder.readRemainingBytes();
        } else {
            data = null;
        }
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "TXCPE_ActivityPartPacket [" + "sequenceNumber=" + sequenceNumber +
                ", data=" + Arrays.toString(data) + "]";
    }

}
