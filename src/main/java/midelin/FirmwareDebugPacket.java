/*
 * Keeps the raw bytes left in a decoder as an uninterpreted payload.
 */
package midelin;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/** FD data packet. */
public class FirmwareDebugPacket extends Packet {

    private final byte[] data;

    public FirmwareDebugPacket(Decoder decoder) {
        // Every FirmwareDebugPacket passes the fixed type value 48 to Packet.
        super(48);

        // Takes all bytes left in the decoder, so read position matters.
        data = decoder.readRemainingBytes();
    }

    /**
     * Returns the held array itself, so changes by a caller show in later toString output.
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each byte as a signed decimal.
        return "FD_Packet [data=" + Arrays.toString(data) + "]";
    }
}
