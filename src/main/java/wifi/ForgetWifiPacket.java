/*
 * Decodes a forget reply of two unsigned bytes, a network id then a result code, into a
 * ForgetWifiRsp. ForgetWifiPacket holds the network id for its response subclass, and
 * ForgetWifiRsp adds the ForgetResult mapped from the second byte.
 */
package wifi;

import app.logging.TagLogger;

import com.ralrevio.common.codecs.Decoder;

import types.ForgetResult;

public abstract class ForgetWifiPacket extends WifiPacket {

    private final static TagLogger LOG = new TagLogger("BForgetWifiPacket");

    private final int wifiNetworkId;

    public static ForgetWifiRsp decode(Decoder decoder) {
        try {
            int wifiNetworkId = decoder.readUnsignedByte();
            int resultCode = decoder.readUnsignedByte();

            // An unmapped result code makes decode log and return null, so a returned
            // ForgetWifiRsp always carries a non-null result.
            ForgetResult result = ForgetResult.fromCode(resultCode);
            if (result == null) {
                LOG.error("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new ForgetWifiRsp(wifiNetworkId, result);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Protected so the nested response can pass the network id up; the id is stored as given, with
     * no range check.
     */
    protected ForgetWifiPacket(int wifiNetworkId) {
        super(150);
        this.wifiNetworkId = wifiNetworkId;
    }

    public int getWifiNetworkId() {
        return wifiNetworkId;
    }

    public static class ForgetWifiRsp extends ForgetWifiPacket {
        private final ForgetResult result;

        public ForgetResult getResult() {
            return result;
        }

        private ForgetWifiRsp(int wifiNetworkId, ForgetResult result) {
            super(wifiNetworkId);
            this.result = result;
        }

        @Override
        public String toString() {
            return "BForgetWifiPacket.Rsp [wifiNetworkId=" + getWifiNetworkId() + ", result=" + result + "]";
        }
    }

}
