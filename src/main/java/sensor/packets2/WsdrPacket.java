/*
 * Base for WSD responses that carry a sub-code. decodeResponse reads a command type byte and then
 * a sub-code byte, and builds the subclass for that command type.
 */
package sensor.packets2;

import com.ralrevio.common.codecs.Decoder;

import app.logging.Logger;

/**
 * Base class for WSD response packets carrying a sub-code.
 */
public abstract class WsdrPacket extends WsdPacket {

    private final int subCode;

    protected WsdrPacket(int id, int subCode) {
        super(id);
        this.subCode = subCode;
    }

    /**
     * @return the subCode
     */
    public int getSubCode() {
        return subCode;
    }

    public static WsdrPacket decodeResponse(Decoder decoder) {
        int cmdType = decoder.readUnsignedByte();
        // Both bytes are read before the switch, so they are used up even when the command type is
        // unknown and null is returned.
        int subCode = decoder.readUnsignedByte();

        switch (cmdType) {
            case 2:
                return new EnableClmTypesPacket(subCode, decoder);
            default:
                Logger.logUnexpected("WSDR_Packet", "create unexpected cmdType", cmdType);
                return null;
        }
    }

}
