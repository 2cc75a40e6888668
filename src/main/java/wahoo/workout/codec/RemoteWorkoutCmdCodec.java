/*
 * Decodes a two-byte remote workout command response into a RemoteWorkoutCmdRsp.
 * WorkoutPacket.decode reads the leading opcode byte and passes in the decoder positioned at the
 * payload. Any read failure is logged and turned into a null result instead of an exception.
 */
package wahoo.workout.codec;

import app.logging.Logger;
import com.ralrevio.common.codecs.Decoder;

public class RemoteWorkoutCmdCodec {

    public static RemoteWorkoutCmdRsp decodeRsp(Decoder decoder) {
        try {
            // Fields are read in wire order, event type first and then status, each as an unsigned
            // byte in 0 to 255.
            int eventType = decoder.readUnsignedByte();
            int status = decoder.readUnsignedByte();
            return new RemoteWorkoutCmdRsp(eventType, status);
        } catch (Exception e) {
            Logger.error(TAG, "decodeRsp Exception", e);
            return null;
        }
    }

    public static class RemoteWorkoutCmdRsp extends WorkoutPacket {

        int eventType;
        int status;


        public RemoteWorkoutCmdRsp(int eventType, int status) {
            // The packet's opcode is fixed at 329 here, whatever byte selected this decoder in
            // WorkoutPacket.decode.
            super(329);
            this.eventType = eventType;
            this.status = status;
        }

        public int getEventType() {
            return eventType;
        }

        public int getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return "BRemoteWorkoutCmdCodec.Rsp [ " + "eventType=" + eventType
                    + " status" + status + "]";
        }
    }


    // ///////////////////////////////////////////////////////////////////////
    // Attributes
    // ///////////////////////////////////////////////////////////////////////

    private static final String TAG = "BRemoteWorkoutCmdCodec";
}
