/*
 * Decodes one part of a multipart status list with BlobCodec.decodeBlobPacket and wraps it so that
 * it travels as a SensorPacket of type 313. The wrapper still answers the SequencedPacket calls by
 * delegation. SensorPacket.create calls decode for opcode 7 with isRsp false and for opcode 8 with
 * isRsp true.
 */
package sensor.packets;

import com.ralrevio.common.codecs.Decoder;

import blob.BlobCodec;
import blob.SequencedPacket;
import app.logging.TagLogger;

/**
 * ElteRelStatusListPacket.
 */
public abstract class AngiStatusListPacket {
    private static final TagLogger log = new TagLogger("ElteRelStatusListPacket");

    public static AngiStatusListPart decode(Decoder decoder, boolean isRsp) {
        // isRsp is passed through unchanged. A null part ends decoding with a logged error and a
        // null return, so callers must check for null.
        SequencedPacket part = BlobCodec.decodeBlobPacket(decoder, true, isRsp);

        if (part == null) {
            log.error("decodeRspPart decodePacketFromRaw FAILED");
            return null;
        }

        return new AngiStatusListPart(part);
    }

    /**
     * Single part of a multipart status list.
     */
    public static class AngiStatusListPart extends SensorPacket implements SequencedPacket {
        /**
         * Every SequencedPacket method forwards to this wrapped part, so the id, data, sequence
         * number and last flag come straight from the blob decoder.
         */
        final SequencedPacket part;

        public AngiStatusListPart(SequencedPacket part) {
            super(313);
            this.part = part;
        }

        @Override
        public Integer getId() {
            return part.getId();
        }

        @Override
        public byte[] getData() {
            return part.getData();
        }

        @Override
        public boolean isLast() {
            return part.isLast();
        }

        @Override
        public int getSeq() {
            return part.getSeq();
        }

        @Override
        public String toString() {
            return "ElteRelStatusListPacket.ReqPart []";
        }
    }

}
