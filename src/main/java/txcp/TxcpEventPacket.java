/*
 * Base for TXCP events and their decoder. decodeEvent runs after TxcpPacket.decode has consumed
 * the packet-type byte. It reads one event code, maps it through EventType and hands the same
 * decoder to the matching constructor, which reads the rest. Unknown codes and None return null,
 * and the started and ended constructors can throw PacketDecodingError.
 */
package txcp;

import androidx.annotation.Nullable;
import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public abstract class TxcpEventPacket extends TxcpPacket {

    private final static TagLogger log = new TagLogger("TXCPE_Packet");

    protected TxcpEventPacket(int id) {
        super(id);
    }

    @Nullable
    public static TxcpEventPacket decodeEvent(Decoder decoder) throws Packet.PacketDecodingError {
        int eventCode = decoder.readUnsignedByte();

        EventType eventType = EventType.fromCode(eventCode);

        if (eventType == null) {
            log.error("create invalid event code", eventCode);
            return null;
        }

        switch (eventType) {
            case ActivityPart:
                return new ActivityPartPacket(decoder);

            case ActivityStarted:
                return new ActivityStartedPacket(decoder);

            case ActivityEnded:
                return new ActivityEndedPacket(decoder);

            case SummariesPart:
                return new SummariesPartPacket(decoder);

            case DumpPart:
                return new DumpPartPacket(decoder);

            // A None event (code 0x00) yields null just as an unknown code does, but without
            // logging an error.
            case None:
                return null;

            default:
                TagLogger.logStatic(eventType);
                return null;
        }
    }

    public enum EventType {

        None(0x00),
        ActivityStarted(0x02),
        ActivityEnded(0x03),

        SummariesPart(0x64),
        ActivityPart(0x65),
        DumpPart(0x66);

        /**
         * This is cached once because values() returns a new array on each call; fromCode scans it
         * in order.
         */
        public final static EventType[] ALL = EventType.values();

        private final int code;

        private EventType(int code) {
            this.code = code;
        }

        @Nullable
        public static EventType fromCode(int code) {
            for (EventType reason : ALL) {
                if (reason.code == code) {
                    return reason;
                }
            }
            return null;
        }
    }

}
