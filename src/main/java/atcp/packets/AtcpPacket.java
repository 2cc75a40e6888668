package atcp.packets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.logging.TagLogger;

/**
 * Base of the tilt control point packets (hub height, wheel base, tilt). The first byte selects
 * the family: 0xFE for request responses and 0xFD for events.
 */
public abstract class AtcpPacket extends Packet {

    public enum OpCode {
        // @formatter:off
        GET_HUB_HEIGHT          (0x01),
        SET_HUB_HEIGHT          (0x02),
        GET_WHEEL_BASE          (0x03),
        SET_WHEEL_BASE          (0x04),
        GET_TARGET_TILT         (0x65),
        SET_TARGET_TILT         (0x66),
        GET_TILT_MODE           (0x67),
        GET_TILT                (0x68),
        GET_TILT_LIMITS         (0x69),
        SET_ZERO_TILT_OFFSET    (0x6A),
        GET_ZERO_TILT_OFFSET    (0x6B), ;
        // @formatter:on

        public static final OpCode[] VALUES = values();

        private final int code;

        private OpCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * @return the op code, or null for an unknown code
         */
        public static OpCode fromCode(int code) {
            // Linear scan over eleven entries; the first matching code wins.
            for (OpCode c : VALUES)
                if (c.code == code)
                    return c;
            return null;
        }
    }

    protected AtcpPacket(int packetType) {
        super(packetType);
    }

    /**
     * Any first byte other than 0xFE or 0xFD is logged and returns null.
     */
    public static AtcpPacket decode(Decoder decoder) {
        // Read unsigned, so 0xFE arrives as 254 rather than -2.
        int type = decoder.readUnsignedByte();
        switch (type) {
            // 0xFE is a request response.
            case 254:
                return AtcpRequest.decodeRequest(decoder);
            // 0xFD is an event.
            case 253:
                return AtcpEvent.decodeEvent(decoder);
            default:
                // Returns null, so every caller must check the result.
                TagLogger.logStatic("Unexpected type code " + type);
                return null;
        }
    }
}
