/*
 * Reads one lead byte and hands the rest of the message to the response decoder (254) or the event
 * decoder (253). The int constants are the type ids that subclasses pass up to the Packet
 * constructor.
 */
package upload;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public abstract class DispatchPacket extends Packet {

    // Packet type ids
    public static final int ITEM_UPLOAD_RESPONSE = 199;
    public static final int UPLOAD_ISSUES_RESPONSE = 200;
    public static final int USER_DATA_INPUT_RESPONSE = 201;
    public static final int ERROR_RESPONSE = 202;

    public static final int USER_INFO_IN_EFFECT_EVENT = 203;
    public static final int ITEM_UPLOAD_EVENT = 204;
    public static final int UPLOAD_ISSUES_EVENT = 205;

    protected DispatchPacket(int type) {
        super(type);
    }

    public static DispatchPacket decodePacket(Decoder decoder) {
        {
            final int packetType = decoder.readUnsignedByte();

            switch (packetType) {
                case 254:
                    return ResponsePacket.decode(decoder);
                case 253:
                    return UploadEventPacket.decode(decoder);
            }
        }

        // Any other lead byte ends here with the byte already consumed, so callers must handle a
        // null result.
        return null;
    }
}
