/*
 * Parses DTCP replies whose first byte is an op code and whose second is a result code, building
 * the packet for op codes 3, 7 and 10. Each of those packets keeps only the result code.
 */
package app.cylalia;

import android.util.SparseArray;

import packet.OpcodePacket;
import app.logging.Logger;

abstract public class DtcpPacket extends OpcodePacket {

    private final ResultCode resultCode;

    protected DtcpPacket(int type, ResultCode resultCode) {
        super(type);
        this.resultCode = resultCode;
    }

    enum ResultCode {
        RESERVED(0), SUCCESS(1), UNSPECIFIED_ERROR(2),
        INIT_DATA_TRANSFER_FAILED(3), WRONG_STATE(4),
        OPCODE_NOT_SUPPORTED(5), NOT_READY(6), ENABLE_DEBUG_FAILED(7)
        ;

        private final byte code;
        ResultCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Filled once in the static block from every constant, keyed by the code widened to int.
         */
        private static final SparseArray<ResultCode> codeLookup = new SparseArray<>();

        static {
            for (ResultCode resultCode : values()) {
                codeLookup.put(resultCode.getCode(), resultCode);
            }
        }

        /**
         * Codes with no constant, including any negative byte, fall back to UNSPECIFIED_ERROR
         * rather than null.
         */
        public static ResultCode fromCode(byte code) {
            ResultCode resultCode = codeLookup.get(code);
            if (resultCode != null) {
                return resultCode;
            } else {
                return UNSPECIFIED_ERROR;
            }
        }
    }

    public static DtcpPacket parseDtcpPacket(byte[] binaryData) {
        // Needs at least two bytes; a shorter array throws before any op code check.
        byte opCode =  binaryData[0];
        ResultCode resultCode = ResultCode.fromCode(binaryData[1]);

        switch (opCode) {
            case 3:
                return new InitDataTransferPacket(binaryData, resultCode);
            case 7:
                return new EndTransferPacket(binaryData, resultCode);
            case 10:
                return new ConfigHashPacket(binaryData, resultCode);
        }
        // Unknown op codes are logged and return null.
        Logger.error("DTCPR_Packet", "create unexpected DTCP op code", (int) opCode);
        return null;
    }

    public ResultCode getStatus() {
        return resultCode;
    }

    public boolean isSuccess() {
        return resultCode == ResultCode.SUCCESS;
    }
}
