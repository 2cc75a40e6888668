/*
 * Top-level parser for bike control messages, dispatching on a leading kind byte to the response
 * parser or the event parser.
 */
package app.bike.control;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.logging.Logger;

public abstract class BikeControlPacket extends Packet {

    protected BikeControlPacket(int type) {
        super(type);
    }

    /**
     * Consumes one byte and leaves the decoder positioned for the sub-parser; any byte other than
     * 254 or 253 is logged and yields null.
     */
    public static BikeControlPacket parsePacket(Decoder decoder) {
        int type = decoder.readUnsignedByte();

        // 0xFE: response, 0xFD: event
        switch (type) {
            case 254:
                return BikeResponsePacket.parseResponse(decoder);
            case 253:
                return BikeEventPacket.parseEvent(decoder);
            default:
                Logger.info("BCP_Packet", "Unexpected type code " + type);
                return null;
        }
    }
}
