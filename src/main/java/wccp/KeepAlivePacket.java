package wccp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.codec.BinaryEncoder;

/**
 * Connection confirmation protocol, op code 0x07: a keep-alive that the device sends while a
 * connection is being confirmed, and that the app answers with the same op code.
 */
public class KeepAlivePacket extends Packet {

    public KeepAlivePacket(Decoder decoder) {
        // The decoder is not read because the keep-alive carries nothing beyond its op code.
        super(142);
    }

    /**
     * The answer is the op code 0x07 alone, one byte long.
     */
    public static byte[] encode() {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(0x07);
        return encoder.toByteArray();
    }

    @Override
    public String toString() {
        return "WCCP_KeepAlivePacket []";
    }
}
