/*
 * Wraps a standard blob response from StdBlobReceiver in a WorkoutDataV2ReqRsp with opcode 324, or
 * logs and returns null when decoding yields null. WorkoutPacket.decode routes opcode 19 here.
 */
package wahoo.workout.codec;

import app.logging.Logger;
import blob.StdBlobReceiver;
import blob.StdBlobResponse;
import com.ralrevio.common.codecs.Decoder;

public class WorkoutDataV2ReqCodec {

    public static WorkoutDataV2ReqRsp decodeRsp(Decoder decoder) {
        // StdBlobReceiver parses the whole blob layout. This method only adds the null check and
        // the wrapping.
        StdBlobResponse blob = StdBlobReceiver.decodeResponse(decoder);
        if (blob != null) {
            return new WorkoutDataV2ReqRsp(blob);
        } else {
            Logger.info(TAG, "decodeRsp decodeStdBlobRsp FAILED");
            return null;
        }
    }

    public static class WorkoutDataV2ReqRsp extends WorkoutPacket {

        private final StdBlobResponse blob;

        public WorkoutDataV2ReqRsp(StdBlobResponse blob) {
            super(324);
            this.blob = blob;
        }

        @Override
        public String toString() {
            return "BWorkoutDataV2ReqRsp";
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Attributes
    // ///////////////////////////////////////////////////////////////////////

    private static final String TAG = "BWorkoutDataV2ReqCodec";
}
