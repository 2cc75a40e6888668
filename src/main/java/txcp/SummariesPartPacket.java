/*
 * Event carrying one numbered chunk of summaries data: a sequence byte followed by the remaining
 * bytes, or null when none remain.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class SummariesPartPacket extends TxcpEventPacket {

    private final int sequenceNumber;

    private final byte[] data;

    public SummariesPartPacket(Decoder decoder) {
        super(0x88);

        sequenceNumber = decoder.readUnsignedByte();
        // As a result, getData returns null rather than an empty array for a packet that holds
        // only the sequence number.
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
        return "TXCPE_SummariesPartPacket [" + "sequenceNumber=" + sequenceNumber + ", data=" + Arrays.toString(data) + "]";
    }
}
