/*
 * Decodes display config blob traffic: outgoing chunks that BlobCodec parses and SendPacketReq
 * wraps, and three-byte responses that StdBlobRsp holds as request id, sequence and result code.
 * Both wrappers extend CfgPacket with the same type code, and each decoder signals failure by
 * returning null.
 */
package app.bolt;

import app.logging.TagLogger;
import blob.BlobCodec;
import blob.ResultCodes;
import blob.SequencedPacket;
import com.ralrevio.common.codecs.Decoder;

/**
 * Codec for display config blob packets.
 */
public class DisplayCfgCodec {

    private static final TagLogger log = new TagLogger("BDisplayCfgCodec");

    public static SendPacketReq decodeSendPacket(Decoder decoder, boolean isSigned) {
        // Parsing and the isSigned handling are left to BlobCodec; a null from it is logged and
        // passed on as null.
        SequencedPacket sp = BlobCodec.decodeBlobPacket(decoder, true, isSigned);
        if (sp == null) {
            log.error("decodeSendPacketReq decodePacketFromRaw FAILED");
            return null;
        }

        return new SendPacketReq(sp);
    }

    public static StdBlobRsp decodeRsp(Decoder decoder) {
        try {
            // Wire order is request id, sequence, result, each an unsigned byte in the range 0 to
            // 255.
            int requestId = decoder.readUnsignedByte();
            int seq = decoder.readUnsignedByte();
            int blob = decoder.readUnsignedByte();
            return new StdBlobRsp(requestId, seq, blob);

        } catch (Exception e) {
            // Any read error, such as a buffer shorter than three bytes, is logged and becomes
            // null.
            log.error("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Wraps one parsed chunk as a CfgPacket and forwards each SequencedPacket call to it
     * unchanged.
     */
    public static class SendPacketReq extends CfgPacket implements SequencedPacket {

        /**
         * Must be non-null, because every delegating getter dereferences it.
         */
        private final SequencedPacket packet;

        public SendPacketReq(SequencedPacket packet) {
            super(166);
            this.packet = packet;
        }

        @Override
        public Integer getId() {
            return packet.getId();
        }

        @Override
        public byte[] getData() {
            return packet.getData();
        }

        @Override
        public boolean isLast() {
            return packet.isLast();
        }

        @Override
        public int getSeq() {
            return packet.getSeq();
        }

        @Override
        public String toString() {
            return "BDisplayCfgCodec.SendPacketReq []";
        }

    }

    /**
     * Response to a display config blob transfer.
     */
    public static class StdBlobRsp extends CfgPacket {

        private final int reqId;

        private final int blob;

        private final int seq;

        /* package */StdBlobRsp(int reqId, int seq, int blob) {
            // Uses the same type code as SendPacketReq.
            super(166);
            this.reqId = reqId;
            this.seq = seq;
            this.blob = blob;
        }

        /**
         * @see ResultCodes
         */
        public int getBlob() {
            return blob;
        }

        public int getReqId() {
            return reqId;
        }

        @Override
        public String toString() {
            return "BDisplayCfgPacket.StdBlobRsp [reqId=" + reqId + " "
                    + ResultCodes.toString(blob) + " seq=" + seq + "]";
        }

    }
}
