/*
 * Decodes a DFU control-point message, whose first byte is an opcode, into a typed packet
 * subclass. parse reads that byte and maps it through Dfu4cpOpCode.fromCode. It then takes the
 * remaining bytes as the payload. For the four opcodes it handles, it builds the matching subclass
 * once hasMinLength confirms the payload is long enough. Every other case returns null.
 */
package app.dfu.packet;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.dfu.response.ResponsePacket;
import app.logging.TagLogger;

public abstract class Dfu4cpPacket extends Packet {
    private static final TagLogger LOGGER = new TagLogger("DFU4CP_Packet");

    /**
     * Every listed code is below 128, so the byte cast keeps its value and getCode compares equal
     * to an unsigned byte read, e.g. 0x31 gives 49, REQUEST_PRODUCT_INFO.
     */
    public enum Dfu4cpOpCode {
        ACTIVATE_AND_RESET(5),
        EXIT_DFU(50),
        INIT_DFU_PARAMS(2),
        NULL(0),
        RECEIPT_NOTIFICATION(17),
        RECEIPT_NOTIFICATION_REQUEST(8),
        RECEIVE_FIRMWARE_IMAGE(3),
        REPORT_RECEIVED_SIZE(7),
        REQUEST_DFU_INFO(48),
        REQUEST_PRODUCT_INFO(49),
        RESET_SYSTEM(6),
        RESPONSE_CODE(16),
        START_DFU(1),
        VALIDATE_FIRMWARE(4);
        
        private static final Dfu4cpOpCode[] VALUES;
        private final byte code;

        static {
            VALUES = values();
        }

        private Dfu4cpOpCode(int code) {
            this.code = (byte) code;
        }

        /**
         * Scans the cached values in order; an unknown code such as 0x99 returns NULL, the same
         * constant as code 0, rather than null.
         */
        public static Dfu4cpOpCode fromCode(int code) {
            for (Dfu4cpOpCode resultCode : VALUES) {
                if (resultCode.getCode() == code) {
                    return resultCode;
                }
            }
            return NULL;
        }

        public byte getCode() {
            return this.code;
        }
    }

    public enum RequestOpCodeType {
        NULL(0),
        REQ_OP_CODE_SD(1),
        REQ_OP_CODE_BL(2),
        REQ_OP_CODE_SD_AND_BL(3),
        REQ_OP_CODE_APP(4);
        
        private static final RequestOpCodeType[] VALUES;
        private final byte code;

        static {
            VALUES = values();
        }

        private RequestOpCodeType(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return this.code;
        }
    }

    public Dfu4cpPacket(int type) {
        super(type);
    }

    public static Dfu4cpPacket parse(Decoder decoder) {
        int rawOpCode = decoder.readUnsignedByte();
        Dfu4cpOpCode opCode = Dfu4cpOpCode.fromCode(rawOpCode);
        Dfu4cpPacket ret = null;
        if (opCode == null) {
            LOGGER.error("create invalid opCode", Integer.valueOf(rawOpCode));
        } else {
            // Everything after the opcode is the payload, which the subclass constructors index
            // from 0.
            byte[] data = decoder.readRemainingBytes();
            // Opcodes with no case here, such as START_DFU, leave ret null, so callers must handle
            // a null result.
            switch (opCode) {
                case RECEIPT_NOTIFICATION:
                    if (hasMinLength(data, 4)) {
                        ret = new ReceiptNotificationPacket(data);
                    }
                    break;
                case REQUEST_DFU_INFO:
                    if (hasMinLength(data, 4)) {
                        ret = new RequestDfuInfoPacket(data);
                    }
                    break;
                case REQUEST_PRODUCT_INFO:
                    if (hasMinLength(data, 3)) {
                        ret = new RequestProductInfoPacket(data);
                    }
                    break;
                // There is no length check here; the payload goes to ResponsePacket.fromBytes
                // unchanged.
                case RESPONSE_CODE:
                    ret = ResponsePacket.fromBytes(data);
                    break;
            }
        }
        return ret;
    }

    /**
     * Logs the actual length, 0 for null, when the payload is short; e.g. 2 bytes for
     * RECEIPT_NOTIFICATION, which needs 4, makes parse return null.
     */
    private static boolean hasMinLength(byte[] data, int minLength) {
        if (data != null && data.length >= minLength) {
            return true;
        }
        LOGGER.error("create packet too short", Integer.valueOf(data == null ? 0 : data.length));
        return false;
    }
}
