/*
 * Decodes the display values response. StdBlobReceiver parses the whole payload, and the result is
 * wrapped in a DisplayValuesRsp with opcode 231. If that parse yields null, the method logs and
 * returns null. WorkoutPacket.decode routes opcode 14 here.
 */
package wahoo.workout.codec;

import app.logging.Logger;
import blob.StdBlobReceiver;
import blob.StdBlobResponse;
import com.ralrevio.common.codecs.Decoder;

public class WorkoutDisplayValuesCodec {

    public static DisplayValuesRsp decodeRsp(Decoder decoder) {
        StdBlobResponse blob = StdBlobReceiver.decodeResponse(decoder);
        if (blob != null) {
            return new DisplayValuesRsp(blob);
        } else {
            Logger.info(TAG, "decodeRsp decodeStdBlobRsp FAILED");
            return null;
        }
    }

    public static class DisplayValuesRsp extends WorkoutPacket {

        private final StdBlobResponse blob;

        public DisplayValuesRsp(StdBlobResponse blob) {
            super(231);
            this.blob = blob;
        }

        public StdBlobResponse getBlob() {
            return blob;
        }

        @Override
        public String toString() {
            // The text includes the blob itself, so log output depends on StdBlobResponse's own
            // toString.
            return "BWorkoutDisplayValuesCodec.Rsp [" + blob + "]";
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Attributes
    // ///////////////////////////////////////////////////////////////////////

    private static final String TAG = "BWorkoutDisplayValuesCodec";

}
