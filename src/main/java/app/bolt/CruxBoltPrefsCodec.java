/*
 * Decodes the two packet kinds of a prefs blob transfer: blob chunks, which BlobCodec parses and
 * BlobPart wraps, and three-byte responses carrying a request id, a sequence number and a result
 * code. Both kinds extend CfgPacket with the same type code, and both decoders signal failure with
 * a null return.
 */
package app.bolt;

import app.logging.TagLogger;
import blob.BlobCodec;
import blob.ResultCodes;
import blob.SequencedPacket;
import com.ralrevio.common.codecs.Decoder;

/**
 * Codec for Crux Bolt prefs blob packets.
 */
public class CruxBoltPrefsCodec {

    private static final TagLogger log = new TagLogger("CruxBoltPrefsCodec");

    public static BlobRsp decodeRsp(Decoder decoder) {
        try {
            // On the wire the fields come as request id, sequence, then result, each an unsigned
            // byte; the constructor takes them in that same order.
            int requestId = decoder.readUnsignedByte();
            int seq = decoder.readUnsignedByte();
            int blob = decoder.readUnsignedByte();
            return new BlobRsp(requestId, seq, blob);

        } catch (Exception e) {
            // A short buffer or any other read error is logged and reported as null.
            log.error("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static BlobPart decodeSendPrefsPacketReq(Decoder decoder, boolean isSigned) {
        // Chunk parsing, including the handling chosen by isSigned, is left to BlobCodec; a null
        // from it is passed on as null.
        SequencedPacket sp = BlobCodec.decodeBlobPacket(decoder, true, isSigned);
        if (sp == null) {
            log.error("decodeSendCruxBoltPrefsPacketReq decodePacketFromRaw FAILED");
            return null;
        }

        return new BlobPart(sp);
    }

    /**
     * Response to a prefs blob transfer.
     */
    public static class BlobRsp extends CfgPacket {

        private final int reqId;

        /**
         * Result code of the transfer, which toString renders through ResultCodes.
         */
        private final int blob;

        private final int seq;

        BlobRsp(int reqId, int seq, int blob) {
            super(167);
            this.reqId = reqId;
            this.seq = seq;
            this.blob = blob;
        }

        public int getBlob() {
            return blob;
        }

        public int getReqId() {
            return reqId;
        }

        @Override
        public String toString() {
            return "CruxBoltPrefsCodec.BlobRsp [reqId=" + reqId + " "
                    + ResultCodes.toString(blob) + " seq=" + seq + "]";
        }
    }

    /**
     * Adapts a parsed blob chunk into a CfgPacket and forwards every SequencedPacket method to the
     * wrapped packet, so it can be used wherever a SequencedPacket is expected.
     */
    public static class BlobPart extends CfgPacket implements SequencedPacket {

        /**
         * Must be non-null, because every getter dereferences it.
         */
        private final SequencedPacket packet;

        public BlobPart(SequencedPacket packet) {
            super(167);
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
            return "CruxBoltPrefsCodec.BlobPart [" + getSeq() + "]";
        }

    }

}
