/*
 * Decodes a reply that wraps a standard blob response and, on success, a connect result taken from
 * the blob's custom data. decode first lets StdBlobReceiver parse the common response. It then
 * reads one unsigned byte from a separate decoder over the custom data and maps it through
 * ConnectResult.fromCode. The result travels in a ConnectHiddenRsp alongside the raw blob
 * response.
 */
package wifi;

import app.logging.TagLogger;

import blob.ResultCodes;
import blob.StdBlobReceiver;
import blob.StdBlobResponse;

import com.ralrevio.common.codecs.Decoder;

import types.ConnectResult;

public abstract class ConnectHiddenWifiCodec {

    private final static TagLogger LOG = new TagLogger("BConnectHiddenWifiCodec");

    public static ConnectHiddenRsp decode(Decoder decoder) {
        StdBlobResponse stdBlobRsp = StdBlobReceiver.decodeResponse(decoder);
        if (stdBlobRsp != null) {
            ConnectResult connectResult = null;

            // The custom data is parsed only for a success result; for any other result
            // connectResult stays null, so getConnectResult may return null even when decode
            // returns a packet.
            if (ResultCodes.isSuccess(stdBlobRsp.getResult())) {
                // A fresh decoder reads the custom data from its own start, independent of where
                // the outer decoder stopped.
                Decoder customData = new Decoder(stdBlobRsp.getCustomData());
                int connectResultCode = customData.readUnsignedByte();
                connectResult = ConnectResult.fromCode(connectResultCode);
                if (connectResult == null) {
                    LOG.error("decodeRsp invalid connectResultCode", connectResultCode);
                    return null;
                }
            }


            return new ConnectHiddenRsp(stdBlobRsp, connectResult);
        }

        LOG.error("decodeRsp decodeStdBlobRsp FAILED");
        return null;
    }

    public static class ConnectHiddenRsp extends WifiPacket {
        private final StdBlobResponse stdBlobRsp;
        private final ConnectResult connectResult;

        public ConnectHiddenRsp(StdBlobResponse stdBlobRsp, ConnectResult connectResult) {
            super(219);
            this.stdBlobRsp = stdBlobRsp;
            this.connectResult = connectResult;
        }

        public ConnectResult getConnectResult() {
            return connectResult;
        }

        public StdBlobResponse getStdBlobRsp() {
            return stdBlobRsp;
        }

        @Override
        public String toString() {
            return "BConnectHiddenWifiCodec.Rsp [stdBlobRsp=" + stdBlobRsp + " connectResult=" + connectResult + "]";
        }
    }


}
