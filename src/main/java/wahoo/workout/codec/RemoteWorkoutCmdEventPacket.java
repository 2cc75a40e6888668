/*
 * Wraps a single-byte remote workout command event. decodeEvent reads that byte after
 * WorkoutPacket.decode has consumed the opcode, and toString renders it through
 * RemoteWorkoutCmd.getName. Decoding errors are logged, printed and returned as null.
 */
package wahoo.workout.codec;

import app.logging.Logger;
import com.ralrevio.common.codecs.Decoder;

import model.RemoteWorkoutCmd;

public class RemoteWorkoutCmdEventPacket extends WorkoutPacket {

    private final int eventType;

    public RemoteWorkoutCmdEventPacket(int eventType) {
        super(232);
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }

    @Override
    public String toString() {
        return "BRemoteWorkoutCmdEventPacket [" + RemoteWorkoutCmd.getName(eventType) + "]";
    }

    // ///////////////////////////////////////////////////////////////////////
    // Codec code
    // ///////////////////////////////////////////////////////////////////////

    private static final String TAG = "BRemoteWorkoutCmdEventPacket";

    public static RemoteWorkoutCmdEventPacket decodeEvent(Decoder decoder) {
        try {
            // The whole payload is one unsigned byte, so any bytes after it stay unread in the
            // decoder.
            int eventType = decoder.readUnsignedByte();
            return new RemoteWorkoutCmdEventPacket(eventType);
        } catch (Exception e) {
            Logger.error(TAG, "decodeEvent Exception", e);
            e.printStackTrace();
            return null;
        }

    }
}
