/*
 * Decodes a route list response: an unsigned request id, an unsigned 32-bit update time in seconds
 * and a status byte where 0x00 means success. The time is scaled to milliseconds before it is
 * stored, and any read error is logged and returns null.
 */
package app.bolt;

import app.logging.Logger;
import com.ralrevio.common.codecs.Decoder;

public class GetRoutesPacketV2 {

    public static class Rsp extends CfgPacket {

        private final int reqId;

        private final long updateTimeMs;

        private final boolean success;

        protected Rsp(int reqId, long updateTimeMs, boolean success) {
            super(305);
            this.reqId = reqId;
            this.updateTimeMs = updateTimeMs;
            this.success = success;
        }

        @Override
        public String toString() {
            return "BGetRoutesPacketV2.Rsp [reqId=" + reqId + " updateTimeMs="
                    + updateTimeMs + " success=" + success + "]";
        }

    }

    public static Rsp decode(Decoder decoder) {
        try {
            int reqId = decoder.readUnsignedByte();
            // readUnsignedInt yields a long, so the product is computed in long arithmetic; for
            // example, 1500 seconds becomes 1,500,000 ms, and even 2^32−1 seconds fits without
            // overflow.
            long updateTimeMs = 1000 * decoder.readUnsignedInt();
            // Only 0x00 counts as success; any other value gives false.
            boolean success = decoder.readUnsignedByte() == 0x00;
            return new GetRoutesPacketV2.Rsp(reqId, updateTimeMs, success);
        } catch (Exception e) {
            Logger.errorDetail("BGetRoutesPacketV2", "decodeReq Exception", e);
            return null;
        }
    }

}
