/*
 * Decodes response frames that follow the 254 type byte. parseResponse reads an op code and a
 * status byte, then the constructor of the matching subclass consumes the rest of the body.
 */
package app.hcp.packet;

import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public abstract class ResponsePacket extends HcpPacket {

    private final int status;

    protected ResponsePacket(int packetId, int status) {
        super(packetId);
        this.status = status;
    }

    public static ResponsePacket parseResponse(Decoder decoder) {
        int opCode = decoder.readUnsignedByte();
        // Status is read before the switch so every subclass gets it whatever its body layout; an
        // unknown op code still consumes both bytes before null is returned.
        int status = decoder.readUnsignedByte();
        switch(opCode) {
            case 1:
                return new GetFanSpeedPacket(status, decoder);
            case 2:
                return new SetFanSpeedPacket(status, decoder);
            case 3:
                return new GetModePacket(status, decoder);
            case 4:
                return new SetModePacket(status, decoder);
            case 5:
                return new GetConfigPacket(status, decoder);
            case 6:
                return new SetConfigPacket(status, decoder);
            case 240:
                return new ResetConfigPacket(status, decoder);
            default:
                TagLogger.logStatic("create invalid op code" + opCode);
                return null;
        }
    }

    /**
     * Only status 1 counts as success; for example, status 0 or 2 makes this false.
     */
    public boolean isOk() {
        return this.status == 1;
    }
}
