package wccp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.codec.BinaryEncoder;

/**
 * Connection confirmation protocol, op code 0x05: the request is the connection id to confirm. The
 * response carries a result byte and the connection id.
 */
public class ConfirmConnectionPacket extends Packet {

    private final ConnectionCompletePacket.Result result;
    private final int connectionId;

    public ConfirmConnectionPacket(Decoder decoder) {
        // 99 is this packet's type. The request op code is 0x05.
        super(99);
        // The result byte comes first in the data, then the connection id.
        result = ConnectionCompletePacket.Result.fromCode(decoder.readUnsignedByte());
        connectionId = decoder.readUnsignedByte();
    }

    public static byte[] encode(int connectionId) {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(0x05);
        // The connection id is written as one byte.
        encoder.writeUint8(connectionId);
        return encoder.toByteArray();
    }

    public ConnectionCompletePacket.Result getResult() {
        return result;
    }

    public int getConnectionId() {
        return connectionId;
    }

    @Override
    public String toString() {
        return "WCCP_ConfirmConnectionPacket [" + result + " id=" + connectionId + "]";
    }
}
