/*
 * Base for replies read from a device. parse dispatches on the opcode in data[0] and returns a
 * subclass. Each subclass constructor hands data to this class, which turns data[1] into a
 * response code before any subclass field is read. Subclasses call isSuccessful to decide whether
 * to decode their payload, so the response code must be set in this constructor first. Some
 * subclasses also carry static helpers that build request bytes.
 */
package app.selftest;

import app.codec.ByteUtils;
import app.logging.TagLogger;
import fcp.ProtocolPacket;

/**
 * Base class for all FCPR packets.
 */
public abstract class FcprPacket extends ProtocolPacket {
    private static final TagLogger log = new TagLogger("FCPR_Packet");

    private final ResponseCode2 responseCode;

    /**
     * data needs at least two bytes. data[1] is mapped to a response code, and unknown values
     * become UNSPECIFIED_ERROR.
     */
    protected FcprPacket(int packetType, byte[] data) {
        super(packetType);
        this.responseCode = ResponseCode2.fromCode(data[1]);
    }

    public static FcprPacket parse(byte[] data) {
        // The switch has a case 128, so the opcode must be read as unsigned; a signed Java byte
        // ranges from -128 to 127 and could never reach that case.
        int packetType = ByteUtils.toUnsigned(data[0]);

        switch (packetType) {
            /** command code: 0x03 */
            case 3:
                return new InitDataTransferPacket(data);
            /** command code: 0x07 */
            case 7:
                return new EndTransferPacket(data);
            /** command code: 0x0A */
            case 10:
                return new EnableDebugPacket(data);
            /** command code: 0x0B */
            case 11:
                return new BootloadVersionPacket(data);
            /** command code: 0x0C */
            case 12:
                return new DisableDebugPacket(data);
            /** command code: 0x10 */
            case 16:
                return new EnableJtagPacket(data);
            /** command code: 0x11 */
            case 17:
                return new DisableJtagPacket(data);
            /** command code: 0x20 */
            case 32:
                return new ReadDeviceInfoPacket(data);
            /** command code: 0x23 */
            case 35:
                return new ReadIdInfoPacket(data);
            /** command code: 0x30 */
            case 48:
                return new SelfTestCommandPacket(data);
            /** command code: 0x80 */
            case 128:
                return new GoToDfuModePacket(data);
            // An unknown opcode yields null, so callers must check the result before using it.
            default: {
                log.error("create unexpected FCPR op code", packetType);
                return null;
            }
        }
    }

    public ResponseCode2 getResponseCode() {
        return responseCode;
    }

    /**
     * This is true only for code 1. Any other code counts as failure, including one that fromCode
     * could not match.
     */
    public boolean isSuccessful() {
        return responseCode == ResponseCode2.SUCCESS;
    }

    /**
     * Response codes for the {@link FcprPacket ResponseCode attribute in the response packet},
     * which denotes whether the desired operation succeeded.
     */
    protected static enum ResponseCode2 {
        AUTHENTICATION_FAILED(8),
        DEVICE_INFO_MISMATCH(9),
        ENABLE_DEBUG_FAILED(7),
        INIT_DATA_TRANSFER_FAILED(3),
        NOT_READY(6),
        OPCODE_NOT_SUPPORTED(5),
        RESERVED(0),
        SUCCESS(1),
        UNSPECIFIED_ERROR(2),
        WRONG_STATE(4);

        /**
         * The array is cached once because values() builds a new array on every call.
         */
        private static final ResponseCode2[] VALUES = ResponseCode2.values();

        private final byte code;

        ResponseCode2(int code) {
            this.code = (byte)code;
        }

        /**
         * This scans VALUES linearly. With no match it returns UNSPECIFIED_ERROR; for example, a
         * byte of 0x7F matches no constant and yields UNSPECIFIED_ERROR.
         */
        public static ResponseCode2 fromCode(byte code) {
            for (ResponseCode2 responseCode : VALUES) {
                if (responseCode.getCode() == code)
                    return responseCode;
            }

            return UNSPECIFIED_ERROR;
        }

        public byte getCode() {
            return code;
        }
    }
}
