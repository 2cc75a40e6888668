/*
 * Decodes the response to a notification request into an Rsp. The response is three unsigned bytes
 * read in order: request id, sequence number and result code. NotifPacket.create has already
 * consumed the opcode byte before calling decodeRsp.
 */
package notif.packets;

import app.logging.Logger;

import com.ralrevio.common.codecs.Decoder;

public class NotifReqCodec {

    /**
     * On any exception during the three reads, it logs and returns null instead of a partial Rsp.
     */
    public static Rsp decodeRsp(Decoder decoder) {
        try {
            final int notifReqId = decoder.readUnsignedByte(); // 0
            final int seq = decoder.readUnsignedByte(); // 1
            final int result = decoder.readUnsignedByte(); // 2

            return new Rsp(notifReqId, seq, result);
        } catch (Exception e) {
            Logger.error("BNotifReqCodec", "decodeRsp Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    public static class Rsp extends NotifPacket {

        private final int notifReqId;
        /**
         * Appears only in toString; no getter exposes it.
         */
        private final int seq;
        private final int result;

        /**
         * Package-private, so outside this package an Rsp is obtained only through decodeRsp.
         */
        Rsp(int notifReqId, int seq, int result) {
            super(163);
            this.notifReqId = notifReqId;
            this.seq = seq;
            this.result = result;
        }

        public int getNotifReqId() {
            return notifReqId;
        }

        public int getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BNotifReqCodec.Rsp [notifReqId=" + notifReqId + " seq=" + seq + " result=" + result + "]";
        }
    }

}
