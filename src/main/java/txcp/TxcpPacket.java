/*
 * Entry point for decoding TXCP packets. decode reads a leading packet-type byte, 0xFD for events
 * and 0xFE for responses, and passes the rest of the decoder to TxcpEventPacket.decodeEvent or
 * TxcpResponsePacket.decodeResponse. Any other type byte is logged and yields null, so callers
 * must check for null as well as catch PacketDecodingError from the event path.
 */
package txcp;

import androidx.annotation.Nullable;
import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * TXCP packet base class
 */
public abstract class TxcpPacket extends Packet {

    private final static TagLogger log = new TagLogger("TXCP_Packet");

    protected TxcpPacket(int id) {
        super(id);
    }

    @Nullable
    public static TxcpPacket decode(Decoder decoder) throws Packet.PacketDecodingError {

        // One byte is consumed here whatever its value, so even on a null return the decoder has
        // already advanced.
        int packetTypeCode = decoder.readUnsignedByte();

        PacketType packetType = PacketType.fromCode(packetTypeCode);

        if (packetType == null) {
            log.error("create invalid type code", packetTypeCode);
            return null;
        }

        switch (packetType) {
            case EventPacket:
                return TxcpEventPacket.decodeEvent(decoder);

            case ResponsePacket:
                return TxcpResponsePacket.decodeResponse(decoder);

            default:
                TagLogger.logStatic(packetType);
                return null;
        }
    }

    public enum PacketType {

        EventPacket(0xFD),
        ResponsePacket(0xFE);

        public final static PacketType[] ALL = PacketType.values();

        private final int code;

        private PacketType(int code) {
            this.code = code;
        }

        @Nullable
        public static PacketType fromCode(int code) {
            for (PacketType reason : ALL) {
                if (reason.code == code) {
                    return reason;
                }
            }
            return null;
        }
    }

}
