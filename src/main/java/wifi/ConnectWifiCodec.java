/*
 * Decodes a connect reply into an immutable ConnectWifiRsp. The reply is three unsigned bytes,
 * read in order as a wifi id, a sequence number and a result code. An unknown result code or any
 * read exception is logged and yields null.
 */
package wifi;

import app.logging.TagLogger;

import com.ralrevio.common.codecs.Decoder;

import types.ConnectResult;

public abstract class ConnectWifiCodec {

    private final static TagLogger LOG = new TagLogger("BConnectWifiPacket");

    public static ConnectWifiRsp decode(Decoder decoder) {
        try {
            int wifiId = decoder.readUnsignedByte();
            int sequence = decoder.readUnsignedByte();
            int connectResultCode = decoder.readUnsignedByte();

            // A null from fromCode marks a code with no matching ConnectResult. The whole packet
            // is then rejected rather than kept with a null result, so getResult on a returned
            // packet is never null.
            ConnectResult connectResult = ConnectResult.fromCode(connectResultCode);
            if (connectResult == null) {
                LOG.error("decodeRsp invalid connectResultCode", connectResultCode);
                return null;
            }

            return new ConnectWifiRsp(wifiId, sequence, connectResult);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static class ConnectWifiRsp extends WifiPacket {
        private final int wifiId;
        private final int sequence;
        private final ConnectResult result;

        public ConnectResult getResult() {
            return result;
        }

        public int getWifiId() {
            return wifiId;
        }

        private ConnectWifiRsp(int wifiId, int sequence, ConnectResult result) {
            super(149);
            this.wifiId = wifiId;
            this.sequence = sequence;
            this.result = result;
        }

        @Override
        public String toString() {
            return "BConnectWifiPacket.Rsp [wifiId=" + wifiId + ", result=" + result + "]";
        }
    }

}
