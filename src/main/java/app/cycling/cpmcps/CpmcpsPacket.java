/*
 * Base type for the packets of this control point protocol, and the entry point for decoding them.
 * decode reads one unsigned byte as the op code and maps it through OpCode. Only a RESPONSE op
 * code is accepted; it is handed to ResponsePacket.decodeResponse, which reads the remaining
 * bytes. Any other op code is logged and gives null.
 */
package app.cycling.cpmcps;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.logging.TagLogger;

public abstract class CpmcpsPacket extends Packet {

    private static final TagLogger LOG = new TagLogger("CPMCPS_Packet");

    public enum OpCode {
        NULL(0),
        SET_CUMMULATIVE_VALUE(0x01),
        UPDATE_SENSOR_LOCATION(0x02),
        REQUEST_SUPPORTED_SENSOR_LOCATIONS(0x03),
        SET_CRANK_LENGTH(0x04),
        REQUEST_CRANK_LENGTH(0x05),
        SET_CHAIN_LENGTH(0x06),
        REQUEST_CHAIN_LENGTH(0x07),
        SET_CHAIN_WEIGHT(0x08),
        REQUEST_CHAIN_WEIGHT(0x09),
        SET_SPAN_LENGTH(0x0A),
        REQUEST_SPAN_LENGTH(0x0B),
        START_SENSOR_OFFSET_COMPENSATION(0x0C),
        MASK_CPM_PM_CHARACTERISTIC_CONTENT(0x0D),
        REQUEST_SENSOR_SAMPLING_RATE(0x0E),
        REQUEST_FACTORY_CALIBRATION_DATE(0x0F),
        RESPONSE(0x20);

        /**
         * The value array is cached so the lookup table is built from one copy during class
         * initialisation.
         */
        private static final OpCode[] VALUES = values();
        private static final SparseArray<OpCode> OP_CODES_BY_VALUE = new SparseArray<>();

        static {
            for (OpCode opCode : VALUES) {
                // Values are stored as bytes but are all between 0 and 0x20, so the widened int
                // key matches the int that readUnsignedByte returns.
                OP_CODES_BY_VALUE.put(opCode.getValue(), opCode);
            }
        }

        private final byte value;

        private OpCode(int value) {
            this.value = (byte) value;
        }

        @NonNull
        public static OpCode fromValue(int value) {
            OpCode opCode = OP_CODES_BY_VALUE.get(value);
            if (opCode != null) return opCode;
            return NULL;
        }

        public byte getValue() {
            return value;
        }
    }

    public CpmcpsPacket(int opCode) {
        super(opCode);
    }

    @Nullable
    public static CpmcpsPacket decode(@NonNull Decoder decoding) {
        int opCodeValue = decoding.readUnsignedByte();

        OpCode opCode = OpCode.fromValue(opCodeValue);

        switch (opCode) {
            case RESPONSE:
                return ResponsePacket.decodeResponse(decoding);
            default:
                LOG.error("create unrecognized op code", opCode, opCodeValue);
                return null;
        }
    }

}
