/*
 * Base for TXCP responses and their decoder. Every response holds a non-null ResponseCode2, and
 * subclass constructors call isSuccess to decide whether the success-only fields follow.
 * decodeResponse reads two codes, chooses a subclass and passes the decoder on so that subclass
 * reads its own payload.
 */
package txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public abstract class TxcpResponsePacket extends TxcpPacket {

    private final static TagLogger log = new TagLogger("TXCPR_Packet");

    /**
     * decodeResponse returns before any construction when the code does not map, so the subclasses
     * it builds never receive null here.
     */
    @NonNull
    private final ResponseCode2 responseCode;

    protected TxcpResponsePacket(int opCode, ResponseCode2 responseCode) {
        super(opCode);
        this.responseCode = responseCode;
    }

    /**
     * Will map the code to the defn. Any invalid codes will log an error and return null.
     */
    @Nullable
    public static TxcpResponsePacket decodeResponse(Decoder decoder) {

        // After the packet-type byte, the wire order is the request code and then the result code.
        // For example, bytes 0x01, 0x01 decode as a GetDeviceTimePacket with Success.
        int requestCode = decoder.readUnsignedByte();
        int responseCodeCode = decoder.readUnsignedByte();

        ResponseCode2 responseCode = ResponseCode2.fromCode(responseCodeCode);

        // The result code is checked before dispatch, so an unknown one yields null even for a
        // known request code.
        if (responseCode == null) {
            log.error("create invalid rsp code", responseCodeCode);
            return null;
        }

        // dispatch on the op code of the request being answered
        switch (requestCode) {

            case 0x01:
                return new GetDeviceTimePacket(responseCode, decoder);

            case 0x02:
                return new SetDeviceTimePacket(responseCode, decoder);

            // The type and calibration cases use static decode methods that return null on an
            // unknown type code; the other cases call a constructor directly.
            case 0x0B:
                return GetActivityTypePacket.decode(responseCode, decoder);

            case 0x0C:
                return SetActivityTypePacket.decode(responseCode, decoder);

            case 0x1F:
                return new GetCurrentSummaryPacket(responseCode, decoder);

            case 0x20:
                return new StopActivityPacket(responseCode, decoder);

            case 0x29:
                return new GetSummariesPacket(responseCode, decoder);

            case 0x2A:
                return new GetActivityPacket(responseCode, decoder);

            case 0x21:
                return new EraseActivitiesPacket(responseCode, decoder);

            case 0x47:
                return new DumpAllStoragePacket(responseCode, decoder);

            case 0x3D:
                return new GetSessionPacket(responseCode, decoder);

            case 0xFC:
                return new AbortOperationPacket(responseCode, decoder);

            case 0x33:
                return new GetAppConfigPacket(responseCode, decoder);

            case 0x34:
                return new SetAppConfigPacket(responseCode, decoder);

            case 0x35:
                return new ResetAppConfigPacket(responseCode, decoder);

            case 0x15:
                return GetActivityCalibrationPacket.decode(responseCode, decoder);

            case 0x16:
                return SetActivityCalibrationPacket.decode(responseCode, decoder);

            case 0x17:
                return ResetActivityCalibrationPacket.decode(responseCode, decoder);

            default:
                TagLogger.logStatic(requestCode);
                return null;
        }
    }

    @NonNull
    public ResponseCode2 getResponseCode() {
        return responseCode;
    }

    /**
     * Subclass constructors may call this before reading optional fields, because responseCode is
     * assigned in this constructor before the subclass body runs.
     */
    public boolean isSuccess() {
        return responseCode.isSuccess();
    }

    public enum ResponseCode2 {

        Success(0x01),
        OpCodeNotSupported(0x02),
        InvalidParameter(0x03),
        OperationFailed(0x04),
        BusyPerformingOperation(0x05);

        public final static ResponseCode2[] ALL = ResponseCode2.values();

        private final int code;

        private ResponseCode2(int code) {
            this.code = code;
        }

        @Nullable
        public static ResponseCode2 fromCode(int code) {
            for (ResponseCode2 responseCode : ALL) {
                if (responseCode.code == code) {
                    return responseCode;
                }
            }
            return null;
        }

        /**
         * Only Success counts as success; every other code, including BusyPerformingOperation,
         * skips the success-only reads.
         */
        public boolean isSuccess() {
            return this == ResponseCode2.Success;
        }
    }
}
