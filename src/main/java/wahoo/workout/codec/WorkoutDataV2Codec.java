/*
 * Turns workout data transfer messages into packets. decodeReqPart parses one sequenced blob part
 * through BlobCodec, with compression chosen by the caller. decodeRsp parses a standard blob
 * response through StdBlobReceiver. Both log and return null when the underlying decoder yields
 * null.
 */
package wahoo.workout.codec;

import app.logging.Logger;
import blob.BlobCodec;
import blob.SequencedPacket;
import blob.StdBlobReceiver;
import blob.StdBlobResponse;
import com.ralrevio.common.codecs.Decoder;

public class WorkoutDataV2Codec {

    public static WorkoutDataV2Part decodeReqPart(Decoder raw, boolean isCompressed) {
        // The true flag and isCompressed go straight to BlobCodec. WorkoutPacket.decode sets
        // isCompressed only for opcode 21, not for 20.
        SequencedPacket packet = BlobCodec.decodeBlobPacket(raw, true, isCompressed);
        if (packet != null) {
            return new WorkoutDataV2Part(packet);
        } else {
            Logger.info(TAG, "decodeReqPart decodePacketFromRaw FAILED");
            return null;
        }
    }

    public static WorkoutDataV2Rsp decodeRsp(Decoder decoder) {
        StdBlobResponse blob = StdBlobReceiver.decodeResponse(decoder);
        if (blob != null) {
            return new WorkoutDataV2Rsp(blob);
        } else {
            Logger.info(TAG, "decodeRsp decodeStdBlobRsp FAILED");
            return null;
        }
    }

    public static class WorkoutDataV2Part extends WorkoutPacket {

        private final SequencedPacket part;

        public WorkoutDataV2Part(SequencedPacket part) {
            // Parts carry opcode 321 and responses 322. Both are fixed in the constructors,
            // whatever the input opcode byte was.
            super(321);
            this.part = part;
        }

        public SequencedPacket getPart() {
            return part;
        }

        @Override
        public String toString() {
            return "BWorkoutDataV2Part";
        }


    }

    public static class WorkoutDataV2Rsp extends WorkoutPacket {

        private final StdBlobResponse blob;

        public WorkoutDataV2Rsp(StdBlobResponse blob) {
            super(322);
            this.blob = blob;
        }

        public StdBlobResponse getBlob() {
            return blob;
        }

        @Override
        public String toString() {
            return "BWorkoutDataV2Rsp";
        }
    }

    private static final String TAG = "BWorkoutDataV2Codec";

}
