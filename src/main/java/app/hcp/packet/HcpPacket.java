/*
 * Root of the decoding tree. parse reads a leading type byte and passes the rest of the frame to
 * EventPacket.parseEvent for 253 or to ResponsePacket.parseResponse for 254, and returns null for
 * any other value.
 */
package app.hcp.packet;

import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public abstract class HcpPacket extends Packet {

    protected HcpPacket(int packetId) {
        super(packetId);
    }

    public static HcpPacket parse(Decoder decoder) {
        int opCode = decoder.readUnsignedByte();

        switch(opCode) {
            case 253:
                return EventPacket.parseEvent(decoder);
            case 254:
                return ResponsePacket.parseResponse(decoder);
            default:
                TagLogger.logStatic("Unexpected type code " + opCode);
                return null;
        }
    }
}
