/*
 * Decodes event frames after HcpPacket.parse has consumed the 253 type byte. parseEvent reads a
 * one-byte event code and builds a SettingsPacket for code 1, or logs the code and returns null
 * for any other value.
 */
package app.hcp.packet;

import app.logging.Logger;
import com.ralrevio.common.codecs.Decoder;

public abstract class EventPacket extends HcpPacket {

    public static EventPacket parseEvent(Decoder decoder) {
        int eventCode = decoder.readUnsignedByte();

        switch(eventCode) {
            case 1:
                return new SettingsPacket(eventCode, decoder);
            default:
                Logger.log("HCPE_Packet", "create invalid event code", eventCode);
                return null;
        }
    }

    private final int eventCode;

    protected EventPacket(int packetId, int eventCode) {
        super(packetId);
        this.eventCode = eventCode;
    }
}
