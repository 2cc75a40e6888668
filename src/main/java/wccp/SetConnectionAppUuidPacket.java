package wccp;

import java.nio.ByteBuffer;
import java.util.UUID;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.codec.BinaryEncoder;

/**
 * Connection confirmation protocol, op code 0x02: the request is the connection id and the app's
 * UUID, most significant byte first. The response carries a result byte and the connection id.
 */
public class SetConnectionAppUuidPacket extends Packet {

    private final ConnectionCompletePacket.Result result;
    private final int connectionId;

    public SetConnectionAppUuidPacket(Decoder decoder) {
        super(98);
        result = ConnectionCompletePacket.Result.fromCode(decoder.readUnsignedByte());
        connectionId = decoder.readUnsignedByte();
    }

    /**
     * The request is always 18 bytes: op code 0x02, the connection id, then 16 UUID bytes.
     */
    public static byte[] encode(int connectionId, UUID appUuid) {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(0x02);
        encoder.writeUint8(connectionId);
        // ByteBuffer writes big-endian by default. Putting the most significant long first yields
        // the UUID's bytes in its usual written order.
        encoder.writeBytes(ByteBuffer.allocate(16).putLong(appUuid.getMostSignificantBits()).putLong(appUuid.getLeastSignificantBits()).array());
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
        return "WCCP_SetConnectionAppUuidPacket [" + result + " id=" + connectionId + "]";
    }
}
