package wccp;

import java.nio.charset.StandardCharsets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.codec.BinaryEncoder;

/**
 * Connection confirmation protocol, op code 0x03: the request is the connection id and the app
 * name in UTF-8. The response carries a result byte and the connection id.
 */
public class SetConnectionAppNamePacket extends Packet {

    private final ConnectionCompletePacket.Result result;
    private final int connectionId;

    public SetConnectionAppNamePacket(Decoder decoder) {
        super(97);
        result = ConnectionCompletePacket.Result.fromCode(decoder.readUnsignedByte());
        connectionId = decoder.readUnsignedByte();
    }

    /**
     * The request is op code 0x03, the connection id byte, then the name's UTF-8 bytes. There is
     * no length prefix or terminator, so the name must stay the last field. An empty name gives a
     * two-byte packet.
     */
    public static byte[] encode(int connectionId, String appName) {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(0x03);
        encoder.writeUint8(connectionId);
        // The UTF-8 byte count can exceed the character count for non-ASCII names.
        encoder.writeBytes(appName.getBytes(StandardCharsets.UTF_8));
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
        return "WCCP_SetConnectionAppNamePacket [" + result + " id=" + connectionId + "]";
    }
}
