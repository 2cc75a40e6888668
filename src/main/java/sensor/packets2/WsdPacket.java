/*
 * Base for WSD packets. decode reads one unsigned op code byte and hands the rest of the decoder
 * to the decoder of the matching subclass.
 */
package sensor.packets2;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.logging.Logger;

/**
 * Base class for WSD packets.
 */
public abstract class WsdPacket extends Packet {

    protected WsdPacket(int id) {
        super(id);
    }

    public static WsdPacket decode(Decoder decoder) {
        int opCode = decoder.readUnsignedByte();

        switch (opCode) {
            case 3:
                return WsdrPacket.decodeResponse(decoder);
            case 4:
                return ClmMessageBlobPacket.decode(decoder, false);
            case 5:
                return ClmMessageBlobPacket.decode(decoder, true);
            case 6:
                return new ClmMessageSinglePacket(decoder);
            default:
                Logger.logUnexpected("WSD_Packet", "create unexpected opCode", opCode);
                // Any other op code, for example 7, is logged and returns null, so callers must
                // check for null. The op code byte has already been read by then.
                return null;
        }
    }

}
