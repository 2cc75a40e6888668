/*
 * Dispatches incoming wifi packets by their leading opcode byte. decode reads that byte and maps
 * it through the Opcode table. It then hands the same decoder, now positioned after the opcode, to
 * the matching packet class, which reads the rest of the payload. Unknown or unsupported opcodes
 * are logged and return null.
 */
package wifi;

import android.util.SparseArray;

import packet.OpcodePacket;

import app.logging.TagLogger;

import com.ralrevio.common.codecs.Decoder;

public abstract class WifiPacket extends OpcodePacket {
    private final static TagLogger LOG = new TagLogger("BWifiPacket");

    public enum Opcode {
        CONNECT(0x05),
        CONNECT_HIDDEN(0x0B),
        CONNECT_HIDDEN_LAST(0x0C),
        CONNECT_HIDDEN_RSP(0x0D),
        FORGET(0x06),
        START_SCAN(0x02),
        STOP_SCAN(0x03),
        WIFI_NETWORK_DATA(0x07),
        WIFI_NETWORK_NAME(0x08),
        WIFI_STATE(0x04),
        ALLOW(0x09),
        UNKNOWN_OP_CODE(0x0A);

        /**
         * Filled once by the static block below; SparseArray.get returns null for a missing key,
         * which is how fromCode signals an unknown code.
         */
        private static SparseArray<Opcode> byCode = new SparseArray<>();

        static {
            for (Opcode opcode : Opcode.values()) {
                // Two constants sharing a code would make fromCode ambiguous, so class
                // initialization fails with an AssertionError instead.
                if (byCode.indexOfKey(opcode.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                byCode.put(opcode.code, opcode);
            }
        }

        public static Opcode fromCode(int code) {
            return byCode.get(code);
        }

        private final int code;

        private Opcode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static WifiPacket decode(Decoder decoder) {
        int opcodeCode = decoder.readUnsignedByte();

        Opcode opcode = Opcode.fromCode(opcodeCode);
        if (opcode == null) {
            LOG.error("Unrecognized opcode", opcodeCode);
            return null;
        }

        switch (opcode) {
            case ALLOW:
                return AllowWifiPacket.decode(decoder);
            case CONNECT:
                return ConnectWifiCodec.decode(decoder);
            case FORGET:
                return ForgetWifiPacket.decode(decoder);
            case START_SCAN:
                return StartWifiScanPacket.decode(decoder);
            case STOP_SCAN:
                return StopWifiScanPacket.decode(decoder);
            case WIFI_NETWORK_DATA:
                return WifiNetworkDataPacket.decode(decoder);
            case WIFI_NETWORK_NAME:
                return WifiNetworkNamePacket.decode(decoder);
            case WIFI_STATE:
                return WifiStatusPacket.decode(decoder);
            case CONNECT_HIDDEN_RSP:
                return ConnectHiddenWifiCodec.decode(decoder);
            // These two opcodes are in the table but are not accepted as incoming packets here, so
            // they are logged and dropped.
            case CONNECT_HIDDEN:
            case CONNECT_HIDDEN_LAST:
                LOG.error("create unexpected opcode received", opcode);
                return null;
            case UNKNOWN_OP_CODE:
                LOG.error("create UNKNOWN_OP_CODE received");
                return null;
            // Every constant has a case above, so this is reached only if a constant is added
            // without one.
            default:
                throw new AssertionError(opcode.name());
        }
    }

    public WifiPacket(int opcode) {
        super(opcode);
    }

}
