/*
 * Event announcing a started activity. A one-byte format tells TxcpSummary.decode how to read the
 * rest, and a summary that cannot be decoded aborts construction with PacketDecodingError.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ActivityStartedPacket extends TxcpEventPacket {

    private final int format;

    private final TxcpSummary summary;

    public ActivityStartedPacket(Decoder decoder) throws Packet.PacketDecodingError {
        super(0x8a);

        format = decoder.readUnsignedByte();

        // TxcpSummary.decode accepts only formats 0 and 1 and returns null for any other, and the
        // check below turns that null into an exception.
        TxcpSummary txcpSummary = TxcpSummary.decode(format, decoder);
        if (txcpSummary == null) {
            throw new Packet.PacketDecodingError("Invalid TXCP_Summary");
        }
        summary = txcpSummary;
    }

    public TxcpSummary getSummary() {
        return summary;
    }

    @Override
    public String toString() {
        return "TXCPE_ActivityStartedPacket [" + "format=" + format + ", summary=" + summary + "]";
    }
}
