/*
 * Turns a DFU control point response into a typed packet. create reads the op code in byte 0 and
 * picks the subclass, and every subclass constructor passes through this base, which reads the
 * response code from byte 1. An unknown op code gives null, and an unknown response code maps to
 * UNSPECIFIED_ERROR.
 */
package dfu.packets;

import app.logging.TagLogger;
import zendevik.ZendevikPacket;

/**
 * DFU Control Point Response Packets
 */
public abstract class ResponsePacket extends ZendevikPacket {

    private final static TagLogger LOG = new TagLogger("DFUCPR_Packet");

    private final ResponseCode rspCode;

    public ResponsePacket(int size, byte[] raw) {
        super(size);
        // Raw must hold at least two bytes, because byte 1 is read here for every subclass.
        rspCode = ResponseCode.fromCode(raw[1]);
    }

    /** @return null if code not recognized or unsupported */
    public static ResponsePacket create(byte[] raw) {
        // raw[0] is a signed byte, so an op code of 0x80 or above turns negative and falls to the
        // default case.
        int opCode = raw[0];
        switch (opCode) {
            case 1:
                return new StartDfuPacket(raw);
            case 2:
                return new InitDfuParamsPacket(raw);
            case 3:
                return new ReceiveFirmwareImagePacket(raw);
            case 4:
                return new ValidateFirmwarePacket(raw);
            case 7:
                return new ReportReceivedSizePacket(raw);
            default:
                LOG.error("create unexpected FCPR op code", opCode);
                return null;
        }
    }

    /** @return the response for the received packet */
    public ResponseCode getRspCode() {
        return rspCode;
    }

    public boolean isSuccess() {
        return rspCode == ResponseCode.SUCCESS;
    }

    public enum ResponseCode {

        CRC_ERROR(5),
        INVALID_STATE(2),
        NOT_SUPPORTED(3),
        NULL(0),
        OPERATION_FAILED(6),
        SIZE_EXCEEDS_LIMIT(4),
        SUCCESS(1),
        UNSPECIFIED_ERROR(255);

        private static final ResponseCode[] allValues = values();
        private final byte code;

        ResponseCode(int code) {
            this.code = (byte) code;
        }

        public static ResponseCode fromCode(byte code) {
            for (ResponseCode result : allValues) {
                if (result.getCode() == code)
                    return result;
            }
            // A code that matches no constant, such as 7, becomes UNSPECIFIED_ERROR rather than
            // null, so getRspCode never returns null.
            return UNSPECIFIED_ERROR;
        }

        public byte getCode() {
            return code;
        }
    }
}
