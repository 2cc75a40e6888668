/*
 * Decodes a start-scan reply of a single unsigned byte into a StartWifiScanRsp carrying the
 * matching StartScanResult. The private base constructor limits subclasses to nested ones, and the
 * nested response is the only type decode builds.
 */
package wifi;

import app.logging.TagLogger;

import com.ralrevio.common.codecs.Decoder;

import types.StartScanResult;

public abstract class StartWifiScanPacket extends WifiPacket {

    private final static TagLogger LOG = new TagLogger("BStartWifiScanPacket");

    public static StartWifiScanRsp decode(Decoder decoder) {
        try {
            int resultCode = decoder.readUnsignedByte();

            // A code with no StartScanResult is logged and decode returns null. Exceptions from
            // reading also give null, so callers need a null check.
            StartScanResult result = StartScanResult.fromCode(resultCode);
            if (result == null) {
                LOG.error("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new StartWifiScanRsp(result);
        } catch (Exception e) {
            LOG.error("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    private StartWifiScanPacket() {
        super(145);
    }

    public static class StartWifiScanRsp extends StartWifiScanPacket {
        private final StartScanResult result;

        public StartScanResult getResult() {
            return result;
        }

        private StartWifiScanRsp(StartScanResult result) {
            super();
            this.result = result;
        }

        @Override
        public String toString() {
            return "BStartWifiScanPacket.Rsp [result=" + result + "]";
        }
    }


}
