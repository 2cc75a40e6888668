/*
 * Encodes the connection request as two bytes, op code 0x01 followed by the role's code, and
 * decodes the response's two bytes into a shared Result and a connection id.
 */
package wccp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.codec.BinaryEncoder;
import app.feature.PairingController;

/**
 * Connection confirmation protocol, op code 0x01: the request is the pairing role. The response
 * carries a result byte and the connection id.
 */
public class RequestConnectionPacket extends Packet {

    private final ConnectionCompletePacket.Result result;
    private final int connectionId;

    public RequestConnectionPacket(Decoder decoder) {
        super(96);
        // The result byte is read before the id. An unknown result code reads as FAILED, so
        // getResult never returns null.
        result = ConnectionCompletePacket.Result.fromCode(decoder.readUnsignedByte());
        connectionId = decoder.readUnsignedByte();
    }

    public static byte[] encode(PairingController.PairingRole role) {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(0x01);
        encoder.writeUint8(role.getCode());
        return encoder.toByteArray();
    }

    public ConnectionCompletePacket.Result getResult() {
        return result;
    }

    public int getConnectionId() {
        return connectionId;
    }

    /**
     * A response with result byte 0x01 and id 3 prints "WCCP_RequestConnectionPacket [SUCCESS
     * id=3]".
     */
    @Override
    public String toString() {
        return "WCCP_RequestConnectionPacket [" + result + " id=" + connectionId + "]";
    }
}
