/*
 * Base for replies from the peripheral. decode reads a one-byte opcode and a one-byte response
 * code, then passes the decoder, positioned after them, to the subclass chosen by opcode. Opcode 0
 * and any unlisted opcode raise PacketDecodingError.
 */
package upload;

import com.ralrevio.common.codecs.Decoder;

import lombok.SneakyThrows;

/**
 * Parent packet for responses received from the peripheral
 */
public abstract class ResponsePacket extends DispatchPacket {

    private final int responseCode;

    protected ResponsePacket(int type, int responseCode) {
        super(type);
        this.responseCode = responseCode;
    }

    @SneakyThrows
    public static ResponsePacket decode(final Decoder decoder) {
        final int opCode = decoder.readUnsignedByte();
        final int responseCode = decoder.readUnsignedByte();

        switch (opCode) {
            case 0:
                throw new PacketDecodingError("GCUDCPR_Packet unexpected opCode " + opCode);
            case 31:
            case 32:
            case 33:
            case 35:
            case 36:
                return new ItemUploadResponsePacket(opCode, responseCode, decoder);
            case 1:
                return new UserDataInputResponsePacket(responseCode, decoder);
            case 51:
            case 52:
                // Both 51 and 52 map to the issues response, which reads no further bytes.
                return new UploadIssuesResponsePacket(responseCode);
            case 11:
                return new SupportedWorkoutsResponsePacket(responseCode, decoder);
            default:
                throw new PacketDecodingError("GCUDCPR_Packet unexpected opCode " + opCode);
        }

    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Only the value 1 counts as success; every other code, including 0, fails the check.
     */
    public static class ResponseCodeChecks {
        private static final int SUCCESS = 0x01;

        public static boolean isSuccessCode(int responseCode) {
            return responseCode == SUCCESS;
        }
    }
}
