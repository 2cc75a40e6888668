/*
 * Decodes a sequenced blob part into a packet that carries the fixed id 210 and forwards every
 * SequencedPacket accessor to the wrapped part. BFitPacket.decode calls decode with isLast false
 * for FIT_DATA and true for FIT_DATA_LAST.
 */
package app.renvorio;

import androidx.annotation.NonNull;

import blob.BlobCodec;
import blob.SequencedPacket;

import com.ralrevio.common.codecs.Decoder;

public class BFitDataCodec {

    public static RspPart decode(@NonNull Decoder decoder, boolean isLast) {
        SequencedPacket part = BlobCodec.decodeBlobPacket(decoder, false, isLast);
        // A null result from the blob decoder is passed through as null.
        if (part != null) {
            return new RspPart(part);
        }
        return null;
    }

    public static class RspPart extends BFitPacket implements SequencedPacket {

        private final SequencedPacket part;

        public RspPart(@NonNull SequencedPacket part) {
            // Integer.class.cast boxes 210 and the int parameter unboxes it, so the superclass
            // receives 210.
            super(Integer.class.cast(210));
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
            return "BFitDataCodec.RspPart [" + part + "]";
        }
    }
}
