package char57353;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.logging.TagLogger;
import wccp.ConfirmConnectionPacket;
import wccp.ConnectionCompletePacket;
import wccp.KeepAlivePacket;
import wccp.RequestConnectionPacket;
import wccp.SetConnectionAppNamePacket;
import wccp.SetConnectionAppUuidPacket;
import wccp.SetConnectionDeviceNamePacket;

/**
 * Packets of the Wahoo connection control point: an op code, then the packet of that op code.
 */
public class Char57353Packet {

    private static final TagLogger LOG = new TagLogger("WCCP_Packet");

    /**
     * @return the packet of the op code read first, or null for an unknown op code
     */
    public static Packet decode(Decoder decoder) {
        // One unsigned byte, 0 to 255. Each case's constructor then reads the rest of the decoder
        // itself.
        final int opCode = decoder.readUnsignedByte();
        switch (opCode) {
            case 0x01:
                return new RequestConnectionPacket(decoder);
            case 0x02:
                return new SetConnectionAppUuidPacket(decoder);
            case 0x03:
                return new SetConnectionAppNamePacket(decoder);
            case 0x04:
                return new SetConnectionDeviceNamePacket(decoder);
            case 0x05:
                return new ConfirmConnectionPacket(decoder);
            case 0x06:
                return new ConnectionCompletePacket(decoder);
            case 0x07:
                return new KeepAlivePacket(decoder);
            default:
                // An unknown code is logged with its value and gives null, so every caller must
                // check the result before using it as a packet.
                LOG.error("decode unexpected op code", opCode);
                return null;
        }
    }
}
