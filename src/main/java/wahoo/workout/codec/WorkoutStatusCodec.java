/*
 * Decodes workout status responses and the result of setting status, and encodes the status get
 * request. decodeRsp builds a WorkoutStatusImpl from the workout number, state and optional lap
 * and session indices, then wraps it in StatusGetRsp. decodeSetRsp maps a one-byte result onto
 * SetStatusResult. Both decoders log and return null on unknown codes or exceptions.
 */
package wahoo.workout.codec;

import app.codec.BinaryEncoder;
import app.logging.Logger;
import com.ralrevio.common.codecs.Decoder;

import model.WorkoutState;
import model.SetStatusResult;
import model.WorkoutStatusInfo;

/**
 * Request/Response for working with workout status.
 *
 */
public abstract class WorkoutStatusCodec {

    public static StatusGetRsp decodeRsp(Decoder decoder) {
        try {
            // Layout: 2-byte workout number, 1-byte state code, then optionally a 1-byte lap index
            // and a 1-byte session index.
            final int workoutNum = decoder.readUnsignedShort();

            final int stateCode = decoder.readUnsignedByte();

            final WorkoutState state = WorkoutState.fromCode(stateCode);
            if (state == null) {
                Logger.error(TAG, "decodeRsp unrecognized stateCode", stateCode);
                return null;
            }

            // Lap and session indices are optional
            Integer lapNum = null;
            Integer sessionNum = null;

            // Any remaining byte triggers reading both the lap and session bytes together. A
            // payload with no tail leaves both null.
            if (decoder.remaining() > 0) {
                lapNum = decoder.readUnsignedByte();
                // 0xFF marks the index as absent. For example, a lap byte of FF becomes null,
                // while 0 stays lap 0.
                if (lapNum == 0xFF) {
                    lapNum = null;
                }
                sessionNum = decoder.readUnsignedByte();
                if (sessionNum == 0xFF) {
                    sessionNum = null;
                }
            }

            // The constructor takes session before lap, the reverse of the order they were read
            // in.
            final WorkoutStatusImpl status = new WorkoutStatusImpl(workoutNum, state, sessionNum, lapNum);
            return new StatusGetRsp(status);

        } catch (Exception e) {
            Logger.error(TAG, "decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static StatusSetRsp decodeSetRsp(Decoder decoder) {
        try {
            final int resultCode = decoder.readUnsignedByte();

            final SetStatusResult result;
            // Only 0 and 1 are valid: 0 maps to SUCCESS and 1 to FAIL. Any other byte becomes null
            // and is rejected below.
            switch (resultCode) {
                case 0:
                    result = SetStatusResult.SUCCESS;
                    break;
                case 1:
                    result = SetStatusResult.FAIL;
                    break;
                default:
                    result = null;
                    break;
            }

            if (result == null) {
                Logger.error(TAG, "decodeSetRsp invalid resultCode", resultCode);
                return null;
            }

            return new StatusSetRsp(result);

        } catch (Exception e) {
            Logger.error(TAG, "decodeSetRsp Exception", e);
            return null;
        }
    }

    /**
     * The get request is the single byte 0, the same value WorkoutPacket.decode routes to
     * decodeRsp.
     */
    public static byte[] encodeGetReq() {
        final BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(0);
        return encoder.toByteArray();
    }

    // ///////////////////////////////////////////////////////////////////////
    // Classes
    // ///////////////////////////////////////////////////////////////////////

    public static class StatusSetRsp extends WorkoutPacket {

        private final SetStatusResult result;

        public SetStatusResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BWorkoutStatusCodec.SetRsp [" + result + "]";
        }

        private StatusSetRsp(SetStatusResult result) {
            super(158);
            this.result = result;
        }
    }

    /**
     * Holds the decoded status and reports it through toString. Its opcode is 157, while the set
     * response uses 158.
     */
    public static class StatusGetRsp extends WorkoutPacket implements WorkoutStatusInfo {

        private final WorkoutStatusInfo status;

        public StatusGetRsp(WorkoutStatusInfo status) {
            super(157);
            this.status = status;
        }

        @Override
        public String toString() {
            return "BWorkoutStatusCodec.GetRsp [" + status + "]";
        }
    }

    /**
     * A null lap or session index means that field was 0xFF or absent in the payload decodeRsp
     * read.
     */
    public static class WorkoutStatusImpl implements WorkoutStatusInfo {

        private final int workoutNum;
        private final WorkoutState state;
        private final Integer lapIndex;
        private final Integer sessionIndex;

        @Override
        public String toString() {
            return "BWorkoutStatusImplem [workoutNum=" + workoutNum + " " + state + " session=" + sessionIndex
                    + " lap=" + lapIndex + "]";
        }

        public WorkoutStatusImpl(int workoutNum, WorkoutState state, Integer sessionIndex, Integer lapIndex) {
            this.workoutNum = workoutNum;
            this.state = state;
            this.lapIndex = lapIndex;
            this.sessionIndex = sessionIndex;
        }

    }

    // ///////////////////////////////////////////////////////////////////////
    // Attributes
    // ///////////////////////////////////////////////////////////////////////

    private static final String TAG = "BWorkoutStatusCodec";
}
