package wccp;

import java.nio.charset.StandardCharsets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.codec.BinaryEncoder;

/**
 * Connection confirmation protocol, op code 0x04: the request is the connection id and the phone's
 * name in UTF-8. The response carries a result byte and the connection id.
 */
public class SetConnectionDeviceNamePacket extends Packet {

    private final ConnectionCompletePacket.Result result;
    private final int connectionId;

    public SetConnectionDeviceNamePacket(Decoder decoder) {
        super(100);
        result = ConnectionCompletePacket.Result.fromCode(decoder.readUnsignedByte());
        connectionId = decoder.readUnsignedByte();
    }

    /**
     * The request is op code 0x04, the connection id byte, then the name's UTF-8 bytes. There is
     * no length prefix, so the name must stay last. An empty name gives two bytes.
     */
    public static byte[] encode(int connectionId, String deviceName) {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(0x04);
        encoder.writeUint8(connectionId);
        // A non-ASCII name takes more bytes than characters.
        encoder.writeBytes(deviceName.getBytes(StandardCharsets.UTF_8));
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
        return "WCCP_SetConnectionDeviceNamePacket [" + result + " id=" + connectionId + "]";
    }
}
