/*
 * Decodes response packets by reading an op code byte, then a status byte, then letting the
 * matching subclass constructor read its payload from the same decoder. The status byte is the
 * value that reaches the opCode field, so getOpCode returns the status and isSuccess is true only
 * when it equals 1. An unknown op code is logged and yields null, so callers must check the
 * result.
 */
package atcp.packets;

import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public abstract class AtcpRequest extends AtcpPacket {

    private static final TagLogger LOG = new TagLogger("ATCPR_Packet");

    // Status code read from the response
    private final int opCode;

    protected AtcpRequest(int packetType, int opCode) {
        super(packetType);
        this.opCode = opCode;
    }

    public static AtcpRequest decodeRequest(Decoder decoder) {
        int packetCode = decoder.readUnsignedByte();

        OpCode opCode = OpCode.fromCode(packetCode);
        if (opCode == null) {
            LOG.error("create invalid op code", packetCode);
            return null;
        }

        // Read after the op code and before any payload, because each subclass constructor expects
        // the decoder to sit at the first payload byte.
        int statusCode = decoder.readUnsignedByte();

        switch (opCode) {
            case GET_HUB_HEIGHT:
                return new GetHubHeightPacket(statusCode, decoder);
            case SET_HUB_HEIGHT:
                return new SetHubHeightPacket(statusCode, decoder);
            case GET_WHEEL_BASE:
                return new GetWheelBasePacket(statusCode, decoder);
            case SET_WHEEL_BASE:
                return new SetWheelBasePacket(statusCode, decoder);
            case GET_TARGET_TILT:
                return new GetTargetTiltPacket(statusCode, decoder);
            case SET_TARGET_TILT:
                return new SetTargetTiltPacket(statusCode, decoder);
            case GET_TILT_MODE:
                return new GetTiltModePacket(statusCode, decoder);
            case GET_TILT:
                return new GetTiltPacket(statusCode, decoder);
            case GET_TILT_LIMITS:
                return new GetTiltLimitsPacket(statusCode, decoder);
            case SET_ZERO_TILT_OFFSET:
                return new SetZeroTiltOffsetPacket(statusCode, decoder);
            case GET_ZERO_TILT_OFFSET:
                return new GetZeroTiltOffsetPacket(statusCode, decoder);
        }
        // Reached when OpCode.fromCode returns a constant with no case above, giving null like an
        // unknown code.
        TagLogger.logStatic("Unexpected op code " + opCode);
        return null;
    }

    public int getOpCode() {
        return opCode;
    }

    /**
     * Passes the stored status value to Status2.isOk, so a status of 1 gives true and 0 or 2 give
     * false.
     */
    public boolean isSuccess() {
        return Status2.isOk(opCode);
    }

    public static class Status2 {

        /** Status code 1 means success. */
        public static boolean isOk(int status) {
            return status == 1;
        }
    }
}
