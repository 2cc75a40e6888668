/*
 * Decodes a two-byte app config response: an unsigned request id followed by a status byte, where
 * only 0x00 counts as success. A read error is logged and returns null.
 */
package app.bolt;

import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public class GetAppCfgPacketV2 {

    private static final TagLogger log = new TagLogger("BGetAppCfgPacketV2");

    public static class Rsp extends CfgPacket {

        final int requestId;

        final boolean success;

        /**
         * Public, unlike the constructors of most sibling responses, so code outside decode can
         * also build one.
         */
        public Rsp(int requestId, boolean success) {
            super(270);
            this.requestId = requestId;
            this.success = success;
        }

        @Override
        public String toString() {
            return "BGetAppCfgPacketV2.Rsp [requestId=" + requestId +
                    " success=" + success + "]";
        }

    }

    public static Rsp decode(Decoder decoder) {
        try {
            int requestId = decoder.readUnsignedByte();
            // Any non-zero status, for example 0x01 or 0xFF, becomes false.
            boolean success = decoder.readUnsignedByte() == 0x00;
            return new Rsp(requestId, success);
        } catch (Exception e) {
            log.error("decodeReq Exception", e);
            return null;
        }
    }

}
