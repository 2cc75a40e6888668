/*
 * Decodes a four-byte sensor config response: an unsigned request id byte, an unsigned 16-bit
 * sensor id and a status byte where only 0x00 means success. A read error is logged and returns
 * null.
 */
package app.bolt;

import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public class GetSensorCfgPacketV2 {

    private static final TagLogger log = new TagLogger("BGetSensorCfgPacketV2");

    public static class Rsp extends CfgPacket {

        /**
         * Package-private and final, so other classes in app.bolt read it directly, as there are
         * no getters.
         */
        final int requestId;

        final int sensorId;

        final boolean success;

        public Rsp(int requestId, int sensorId, boolean success) {
            super(271);
            this.requestId = requestId;
            this.sensorId = sensorId;
            this.success = success;
        }

        @Override
        public String toString() {
            return "BGetSensorCfgPacketV2.Rsp [requestId=" + requestId + ", sensorId=" + sensorId
                    + ", success=" + success + "]";
        }

    }

    public static Rsp decode(Decoder decoder) {
        try {
            int requestId = decoder.readUnsignedByte();
            // Two bytes wide, unlike the request id, so sensor ids range from 0 to 65535.
            int sensorId = decoder.readUnsignedShort();
            // Any non-zero status, for example 0x02, becomes false.
            boolean success = decoder.readUnsignedByte() == 0x00;
            return new Rsp(requestId, sensorId, success);
        } catch (Exception e) {
            log.error("decodeReq Exception", e);
            return null;
        }
    }

}
