/*
 * Abstract base for share packets and the entry-point decoder for them. decode reads one unsigned
 * byte as the opcode and looks it up in ShareOpCode. It then hands the same Decoder, now past that
 * byte, to the matching packet's decoder and returns that result or null. ShareOpCode builds a
 * code-to-constant SparseArray once in a static block and rejects duplicate codes there.
 */
package share;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;

import app.logging.TagLogger;
import packet.OpcodePacket;

public abstract class SharePacket extends OpcodePacket {

    private static final TagLogger LOGGER = new TagLogger("BSharePacket");

    /**
     * Each subclass passes its own opcode number here, for example 154 for DeleteShareSitePacket,
     * not its ShareOpCode code of 1.
     */
    public SharePacket(int opcode) {
        super(opcode);
    }


    @Nullable
    public static SharePacket decode(@NonNull Decoder decoder) {

        // This read is outside any try block, so a read failure here propagates to the caller
        // instead of becoming null.
        int opcode = decoder.readUnsignedByte();
        ShareOpCode op = ShareOpCode.fromCode(opcode);

        // Codes above 5 have no entry, so fromCode returns null and decode logs and returns null.
        if (op == null) {
            LOGGER.error("Unrecognized opcode", opcode);
            return null;
        }

        switch (op) {
            case AUTH_DATA:
                return ShareAuthDataDecoder.decode(decoder);
            case DELETE_SHARE_SITE:
                return DeleteShareSitePacket.decode(decoder);
            case GET_AUTH_STATUS:
                return GetShareSiteAuthStatusPacket.decodeRsp(decoder);
            case RIDER_LOC:
                return SetRiderLocationPacket.decode(decoder);
            case RIDER_NAME:
                return SetRiderNamePacket.decode(decoder);
            // Code 5 is a registered constant but still yields null.
            case UNKNOWN_OP_CODE:
                LOGGER.error("create UNKNOWN_OP_CODE received");
                return null;
        }
        // Reached only if a constant has no case above, because every current constant returns
        // before this line.
        throw new AssertionError(op.name());
    }

    public enum ShareOpCode {
        AUTH_DATA(0),
        DELETE_SHARE_SITE(1),
        GET_AUTH_STATUS(2),
        RIDER_LOC(3),
        RIDER_NAME(4),
        UNKNOWN_OP_CODE(5);

        private final byte code;

        /**
         * Filled once by the static block below; fromCode only reads from it.
         */
        private static SparseArray<ShareOpCode> byCode = new SparseArray<>();

        static {
            // A duplicate code makes class initialization fail with an AssertionError, so each
            // code maps to exactly one constant.
            for (ShareOpCode op : values()) {
                if (byCode.indexOfKey(op.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                byCode.put(op.code, op);
            }
        }

        private ShareOpCode(int code) {
            this.code = (byte) code;
        }

        @Nullable
        public static ShareOpCode fromCode(int code) {
            return byCode.get(code);
        }
    }

}
