/*
 * Decodes a wifi status reply of four unsigned bytes into a WifiStatusRsp. The bytes are read in
 * order as flags, hardware state, connection state and signal level. Only two flag bits are
 * interpreted, and the two state bytes and the level are kept as raw ints. Any read exception is
 * logged and yields null.
 */
package wifi;

import app.logging.TagLogger;

import com.ralrevio.common.codecs.Decoder;

public abstract class WifiStatusPacket extends WifiPacket {

    private final static TagLogger LOG = new TagLogger("BWifiStatusPacket");

    public static WifiStatusPacket decode(Decoder decoder) {
        try {
            int flags = decoder.readUnsignedByte();
            int hwState = decoder.readUnsignedByte();
            int connState = decoder.readUnsignedByte();
            int level = decoder.readUnsignedByte();

            // Bit 1 (value 2) is the allowed flag and bit 0 (value 1) the scanning flag, so flags
            // 3 sets both; other bits are ignored.
            boolean isAllowed = (flags & 2) > 0;
            boolean isScanning = (flags & 1) > 0;

            return new WifiStatusRsp(isAllowed, hwState, connState, isScanning, level);
        } catch (Exception e) {
            LOG.error("decode Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the WIFI_STATE code from the opcode table, 0x04, narrowed to a byte.
     */
    public static byte getOpcode() {
        return (byte) Opcode.WIFI_STATE.getCode();
    }


    private WifiStatusPacket() {
        super(148);
    }


    public static class WifiStatusRsp extends WifiStatusPacket {
        private final boolean allowed;
        private final int hwState;
        private final int connState;
        private final boolean scanning;
        private final int level;

        public WifiStatusRsp(boolean allowed, int hwState, int connState, boolean scanning, int level) {
            super();
            this.allowed = allowed;
            this.hwState = hwState;
            this.connState = connState;
            this.scanning = scanning;
            this.level = level;
        }

        public int getConnState() {
            return connState;
        }

        public boolean isScanning() {
            return scanning;
        }

        @Override
        public String toString() {
            return "BWifiStatusPacket.Rsp [allowed=" + allowed + " connState=" + connState + " hwState=" +
                    hwState + " scanning=" + scanning + " level=" + level + "]";
        }
    }
}
