/*
 * Decodes a stop-scan reply of one unsigned byte into a StopWifiScanRsp holding the mapped
 * StopScanResult. The base class has a private constructor, so the nested response is its one
 * subclass and the only type decode returns.
 */
package wifi;

import app.logging.TagLogger;

import com.ralrevio.common.codecs.Decoder;

import types.StopScanResult;

public abstract class StopWifiScanPacket extends WifiPacket {

    private final static TagLogger LOG = new TagLogger("BStopWifiScanPacket");

    public static StopWifiScanRsp decode(Decoder decoder) {
        try {
            int resultCode = decoder.readUnsignedByte();

            // Unknown result codes are rejected with a log entry and a null return, so every
            // returned response has a non-null result; read exceptions also end in null.
            StopScanResult result = StopScanResult.fromCode(resultCode);
            if (result == null) {
                LOG.error("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new StopWifiScanRsp(result);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    private StopWifiScanPacket() {
        super(146);
    }

    public static class StopWifiScanRsp extends StopWifiScanPacket {
        private final StopScanResult result;

        public StopScanResult getResult() {
            return result;
        }

        private StopWifiScanRsp(StopScanResult result) {
            super();
            this.result = result;
        }

        @Override
        public String toString() {
            return "BStopWifiScanPacket.Rsp [result=" + result + "]";
        }
    }

}
