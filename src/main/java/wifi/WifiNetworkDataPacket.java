/*
 * Decodes a network-entry reply into a WifiNetworkDataRsp. The reply is read in order as a flags
 * byte, a network id byte, a six-byte BSSID and a signal level byte. The flags byte is split into
 * four booleans plus a security type, and the response keeps the BSSID array it was given.
 * Failures while reading are logged and give null.
 */
package wifi;

import app.logging.TagLogger;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

import types.WifiSecurityType;

public abstract class WifiNetworkDataPacket extends WifiPacket {

    private final static TagLogger LOG = new TagLogger("BWifiNetworkDataPacket");

    public static WifiNetworkDataPacket decode(Decoder decoder) {
        try {
            int flags = decoder.readUnsignedByte();
            int id = decoder.readUnsignedByte();
            byte[] bssid = decoder.readBytes(6);
            int level = decoder.readUnsignedByte();

            // Bit layout of flags: 1 connected, 2 saved, 4 available, 8 auth error, 16 secured, 32
            // WEP; higher bits are ignored.
            boolean isConnected = (flags & 1) > 0;
            boolean isSaved = (flags & 2) > 0;
            boolean isAvailable = (flags & 4) > 0;
            boolean hasAuthError = (flags & 8) > 0;
            boolean secured = (flags & 16) > 0;
            boolean wep = (flags & 32) > 0;
            // The WEP bit counts only when the secured bit is set: flags 0x30 gives WEP, 0x10
            // gives WPA, and 0x20 alone gives OPEN.
            WifiSecurityType securityType = secured ? (wep ? WifiSecurityType.WEP : WifiSecurityType.WPA) : WifiSecurityType.OPEN;

            // A short BSSID is rejected here with a null return. Otherwise the response
            // constructor would throw an AssertionError, and the catch for Exception would not
            // stop that Error.
            if (bssid.length != 6) {
                LOG.error("decodeRsp bssid must be length 6");
                return null;
            }

            return new WifiNetworkDataRsp(id, isConnected, isSaved, isAvailable, hasAuthError, securityType, bssid, level);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    private WifiNetworkDataPacket() {
        super(147);
    }

    public static class WifiNetworkDataRsp extends WifiNetworkDataPacket {
        private final int id;
        private final boolean connected;
        private final boolean saved;
        private final boolean available;
        private final WifiSecurityType securityType;
        private final byte[] bssid;
        private final int level;
        private final boolean hasAuthError;

        public WifiNetworkDataRsp(int id, boolean isConnected, boolean isSaved, boolean isAvailable, boolean hasAuthError, WifiSecurityType securityType, byte[] bssid, int level) {
            super();

            if (bssid.length != 6) {
                throw new AssertionError("bssid must be length 6");
            }

            // Out-of-range ids are logged and replaced with 255 rather than rejected, so an id of
            // 300 or -1 is stored as 255.
            if (id < 0 || id > 0xFF) {
                LOG.error("BWifiNetworkDataPacket.Rsp id must be between 0 & 0xFF", id);
                id = 255;
            }
            this.id = id;

            connected = isConnected;
            saved = isSaved;
            available = isAvailable;
            this.securityType = securityType;
            this.bssid = bssid;
            this.level = level;
            this.hasAuthError = hasAuthError;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return "BWifiNetworkDataPacket.Rsp [id=" + id + ", bssid=" + Arrays.toString(bssid) +
                    ", isConnected=" + connected + ", isSaved=" + saved +
                    ", isAvailable=" + available +
                    ", hasAuthError=" + hasAuthError +
                    ", securityType=" + securityType + ", level=" + level + "]";
        }
    }


}
