/*
 * Event carrying one numbered chunk of a storage dump: a sequence byte, then all remaining bytes.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class DumpPartPacket extends TxcpEventPacket {

    private final int sequenceNumber;

    private final byte[] data;

    public DumpPartPacket(Decoder decoder) {
        super(0x89);

        sequenceNumber = decoder.readUnsignedByte();
        // Unlike the other part events, there is no remaining-bytes check here, so data is
        // whatever readRemainingBytes returns when nothing follows.
        data = decoder.readRemainingBytes();
    }

    @Override
    public String toString() {
        return "TXCPE_DumpPartPacket [" + "sequenceNumber=" + sequenceNumber + ", data=" + Arrays.toString(data) + "]";
    }
}
