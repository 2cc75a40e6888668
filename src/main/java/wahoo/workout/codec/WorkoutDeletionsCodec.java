/*
 * Handles workout deletion messages. decodeDeletions parses a complete byte array into a request
 * id and a list of workout ids. decodeReqPart wraps one sequenced blob part. decodeRsp reads a
 * standard blob response plus a workout count taken from its custom data. The first two log
 * failures and return null, while decodeRsp returns null only when the blob itself fails to
 * decode.
 */
package wahoo.workout.codec;

import app.logging.TagLogger;
import blob.BlobCodec;
import blob.SequencedPacket;
import blob.StdBlobReceiver;
import blob.StdBlobResponse;
import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class WorkoutDeletionsCodec {

    public static DeletionsReq decodeDeletions(byte[] bytes) {
        try {
            final Decoder decoder = new Decoder(bytes);
            // After the format check the layout is a 2-byte request id, a 2-byte count, then count
            // 2-byte workout ids. For example, a count of 3 needs 6 more bytes.
            decoder.expectFormat(FORMAT_VERSION);

            final int requestId = decoder.readUnsignedShort();
            final int count = decoder.readUnsignedShort();
            // The count comes from an unsigned short, so the array holds at most 65535 ids, and a
            // count of 0 yields an empty array.
            final int[] deletedWorkoutIds = new int[count];

            for (int i = 0; i < count; i++) {
                deletedWorkoutIds[i] = decoder.readUnsignedShort();
            }

            return new DeletionsReq(requestId, deletedWorkoutIds);

        } catch (Exception e) {
            log.error("decodeDeletionsReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static DeletionsReqPart decodeReqPart(Decoder raw, boolean isCompressed) {
        // Uses the same true flag as the workout data parts. Opcode 10 selects compressed input.
        SequencedPacket packet = BlobCodec.decodeBlobPacket(raw, true, isCompressed);
        if (packet != null) {
            return new DeletionsReqPart(packet);
        } else {
            log.error("decodeReqPart decodePacketFromRaw FAILED");
            return null;
        }
    }

    public static DeletionsRsp decodeRsp(Decoder decoder) {
        StdBlobResponse blob = StdBlobReceiver.decodeResponse(decoder);
        if (blob != null) {
            // The workout count is the first unsigned short of the blob's custom data, read with a
            // fresh Decoder. This read is not inside a try block, so an exception from it reaches
            // the caller instead of becoming null.
            int workoutCount = new Decoder(blob.getCustomData()).readUnsignedShort();
            return new DeletionsRsp(blob, workoutCount);
        } else {
            log.error("decodeRsp decodeStdBlobRsp FAILED");
            return null;
        }
    }

    /**
     * Value holder for a fully decoded deletions request. It is not a WorkoutPacket and carries no
     * opcode.
     */
    public static class DeletionsReq {

        public final int requestId;
        public final int[] deletedWorkoutIds;

        public DeletionsReq(int requestId, int[] deletedWorkoutIds) {
            this.requestId = requestId;
            this.deletedWorkoutIds = deletedWorkoutIds;
        }

        @Override
        public String toString() {
            return "BWorkoutDeletionsReq [requestId=" + requestId + ", deletedWorkoutIds="
                    + Arrays.toString(deletedWorkoutIds) + "]";
        }
    }

    /**
     * Forwards all four SequencedPacket methods to the wrapped part, so it works as a sequenced
     * part while also being a WorkoutPacket with opcode 216.
     */
    public static class DeletionsReqPart extends WorkoutPacket implements SequencedPacket {

        private final SequencedPacket part;

        public DeletionsReqPart(SequencedPacket part) {
            super(216);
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
            return "BWorkoutDeletionsReqPart [" + part + "]";
        }

    }

    public static class DeletionsRsp extends WorkoutPacket {

        private final StdBlobResponse blob;
        private final int workoutCount;

        public DeletionsRsp(StdBlobResponse blob, int workoutCount) {
            super(217);
            this.blob = blob;
            this.workoutCount = workoutCount;
        }

        @Override
        public String toString() {
            return "BWorkoutDeletionsRsp []";
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Attributes
    // ///////////////////////////////////////////////////////////////////////

    private static final TagLogger log = new TagLogger("BWorkoutDeletionsCodec");

    private static final int FORMAT_VERSION = 0x00;

}
