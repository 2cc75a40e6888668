package wccp;

import app.codec.BinaryEncoder;

/**
 * Connection confirmation protocol, op code 0x08: asks the device to end the connection
 * confirmation.
 */
public class ShutdownPacket {

    /**
     * The request is one byte, op code 0x08, with no connection id.
     */
    public static byte[] encode() {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(0x08);
        return encoder.toByteArray();
    }
}
