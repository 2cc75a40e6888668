/*
 * Base of the packets in this family and the entry point for decoding them: decode reads a
 * one-byte code, maps it to an Opcode, and hands the rest of the input to the matching packet's
 * decoder. Unknown or reserved codes are logged and produce null, so callers must handle a null
 * result.
 */
package app.renvorio;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;

import app.logging.Logger;

public abstract class BFitPacket extends packet.OpcodePacket {

    public enum Opcode {
        START_TRANSFER(0),

        STOP_TRANSFER(1),

        FIT_DATA(2),

        FIT_DATA_LAST(3),

        UNKNOWN_OP_CODE(0xff)

        ;

        /**
         * Static initializers run in textual order, so this map and VALUES both exist before the
         * block below fills the map.
         */
        private static SparseArray<Opcode> BY_CODE = new SparseArray<>();

        public static final Opcode[] VALUES = Opcode.values();

        static {
            for (Opcode opcode : VALUES) {
                if (BY_CODE.indexOfKey(opcode.code) >= 0) {
                    // Thrown during class initialization, so a duplicated code fails on the first
                    // use of Opcode.
                    throw new AssertionError("Non unique code");
                }
                BY_CODE.put(opcode.code, opcode);
            }
        }

        private final int code;

        Opcode(int code) {
            this.code = code;
        }

        public static Opcode fromCode(int code) {
            // Returns null for any code not listed, for example 7.
            return BY_CODE.get(code);
        }

        public int getCode() {
            return code;
        }
    }

    public BFitPacket(int opcode) {
        super(opcode);
    }

    @Nullable
    public static BFitPacket decode(@NonNull Decoder decoder) {
        int c = decoder.readUnsignedByte();
        Opcode opcode = Opcode.fromCode(c);
        if (opcode != null) {
            switch (opcode) {
                case START_TRANSFER:
                    return BFitStartTransferPacket.decode20(decoder);
                case STOP_TRANSFER:
                    return BFitStopTransferPacket.decode21(decoder);
                case FIT_DATA:
                    return BFitDataCodec.decode(decoder, false);
                case FIT_DATA_LAST:
                    return BFitDataCodec.decode(decoder, true);
                case UNKNOWN_OP_CODE:
                    Logger.warn("BFitPacket", "create UNKNOWN_OP_CODE received");
                    return null;
            }
        }

        // Reached only when fromCode returned null, because every Opcode case above returns.
        Logger.error("BFitPacket", "unrecognized opcode", c);
        return null;
    }
}
