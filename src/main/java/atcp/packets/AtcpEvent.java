/*
 * Decodes event packets by reading a one-byte event code, matching it to an EventCode2 constant
 * and handing the same decoder to that event's subclass constructor, which reads the rest of the
 * payload. Each subclass passes its own packet type to AtcpPacket and keeps the matched
 * EventCode2. An unknown code is logged and yields null instead of an exception, so callers must
 * check the result.
 */
package atcp.packets;

import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public abstract class AtcpEvent extends AtcpPacket {

    private static final TagLogger LOG = new TagLogger("ATCPE_Packet");

    private final EventCode2 eventType;

    public enum EventCode2 {
        // @formatter:off
        HUB_HEIGHT_CHANGED	    (0x01),
        WHEEL_BASE_CHANGED  	(0x02),
        TARGET_TILT_CHANGED	    (0x32),
        TILT_MODE_CHANGED	    (0x33),
        CURRENT_TILT_CHANGED	(0x34),
        TILT_LIMITS_CHANGED	    (0x35),
        TILT_LIMITS_AVAILABLE	(0x36), ;
        // @formatter:on

        public static final EventCode2[] VALUES = values();

        private final int code;

        private EventCode2(int code) {
            this.code = code;
        }

        /**
         * Linear scan over VALUES comparing the wire code, so 0x33 gives TILT_MODE_CHANGED while
         * an unlisted code such as 0x03 gives null.
         */
        public static EventCode2 fromCode(int code) {
            for (EventCode2 c : VALUES)
                if (c.code == code)
                    return c;
            return null;
        }
    }

    protected AtcpEvent(int packetType, EventCode2 eventType) {
        super(packetType);
        this.eventType = eventType;
    }

    public static AtcpEvent decodeEvent(Decoder decoder) {
        // This must be the first byte the decoder yields for an event; the subclass constructor
        // then continues reading right after it.
        int ecode = decoder.readUnsignedByte();
        EventCode2 eventType = EventCode2.fromCode(ecode);
        if (eventType == null) {
            LOG.error("create invalid event code", ecode);
            return null;
        }
        switch (eventType) {
            case HUB_HEIGHT_CHANGED:
                return new HubHeightChangedPacket(decoder, eventType);
            case WHEEL_BASE_CHANGED:
                return new WheelBaseChangedPacket(decoder, eventType);
            case TARGET_TILT_CHANGED:
                return new TargetTiltChangedPacket(decoder, eventType);
            case TILT_MODE_CHANGED:
                return new TiltModeChangedPacket(decoder, eventType);
            case CURRENT_TILT_CHANGED:
                return new TiltChangedPacket(decoder, eventType);
            case TILT_LIMITS_CHANGED:
                return new TiltLimitsChangedPacket(decoder, eventType);
            case TILT_LIMITS_AVAILABLE:
                return new TiltLimitsAvailablePacket(decoder, eventType);
        }
        // Reached only if an EventCode2 constant has no case in the switch above.
        TagLogger.logStatic("Unexpected event code " + eventType);
        return null;
    }
}
