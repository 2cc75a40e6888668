package wccp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Connection confirmation protocol event (op code 0x06): the outcome of a connection request, as a
 * result byte and the connection id. The Result codes are shared by the protocol's responses.
 */
public class ConnectionCompletePacket extends Packet {

    public enum Result {
        SUCCESS(0x01), APP_CONNECTED(0x02), REJECTED(0x03), TIMEOUT(0x04), FAILED(0x05);

        /**
         * The lookup is built once from values(). Codes must stay distinct, or a later constant
         * replaces an earlier one in the map.
         */
        private static final SparseArray<Result> byCode = new SparseArray<>();

        static {
            for (Result result : values()) {
                byCode.put(result.code, result);
            }
        }

        private final int code;

        Result(int code) {
            this.code = code;
        }

        /**
         * An unknown code reads as FAILED.
         */
        public static Result fromCode(int code) {
            Result result = byCode.get(code);
            // Any code outside 0x01 to 0x05, including 0, reads as FAILED, so a caller cannot tell
            // an unknown code from a real failure.
            return (result != null) ? result : FAILED;
        }

        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    private final Result result;
    private final int connectionId;

    public ConnectionCompletePacket(Decoder decoder) {
        super(101);
        // The result byte comes before the connection id, and the two reads must keep that order.
        result = Result.fromCode(decoder.readUnsignedByte());
        connectionId = decoder.readUnsignedByte();
    }

    public Result getResult() {
        return result;
    }

    public int getConnectionId() {
        return connectionId;
    }

    @Override
    public String toString() {
        return "WCCP_ConnectionCompletePacket [" + result + " id=" + connectionId + "]";
    }
}
