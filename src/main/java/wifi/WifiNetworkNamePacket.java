/*
 * Decodes a network-name reply, an unsigned id byte followed by a string read by the decoder, into
 * a WifiNetworkNameRsp that pairs the id with its SSID.
 */
package wifi;

import app.logging.TagLogger;

import com.ralrevio.common.codecs.Decoder;

public abstract class WifiNetworkNamePacket extends WifiPacket {

    private final static TagLogger LOG = new TagLogger("BWifiNetworkNamePacket");

    public static WifiNetworkNamePacket decode(Decoder decoder) {
        try {
            int id = decoder.readUnsignedByte();
            String ssid = decoder.readString();

            // Neither field is validated, and both are stored as read. Only a read exception,
            // logged and caught, makes decode return null.
            return new WifiNetworkNameRsp(id, ssid);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    private WifiNetworkNamePacket() {
        super(151);
    }

    public static class WifiNetworkNameRsp extends WifiNetworkNamePacket {
        private final int id;
        private final String ssid;

        public WifiNetworkNameRsp(int id, String ssid) {
            super();
            this.id = id;
            this.ssid = ssid;
        }

        public int getId() {
            return id;
        }

        public String getSsid() {
            return ssid;
        }

        @Override
        public String toString() {
            return "BWifiNetworkNamePacket.Rsp [id=" + id + ", ssid=" + ssid + "]";
        }
    }


}
