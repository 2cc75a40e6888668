/*
 * Builds the stop-transfer request and decodes its response. encodeStopReq writes a command byte
 * followed by the workout id. decodeRsp reads the workout id and result code into a
 * StopTransferRsp. An unknown result code or an exception gives null.
 */
package wahoo.workout.codec;

import app.codec.BinaryEncoder;
import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;

import protocol.status.ResponseStatus;

/**
 * Stop-transfer request encoding and response decoding.
 *
 */
public abstract class WorkoutStopTransferPacket extends WorkoutPacket {

    // ///////////////////////////////////////////////////////////////////////
    // Constructor
    // ///////////////////////////////////////////////////////////////////////

    private WorkoutStopTransferPacket() {
        super(161);
    }

    public static byte[] encodeStopReq(int workoutId) {
        final BinaryEncoder encoder = new BinaryEncoder();
        // The leading 4 matches the opcode byte that WorkoutPacket.decode routes to this class's
        // decodeRsp.
        encoder.writeUint8(4);
        // Writes the id as 16 bits, the same 2-byte width decodeRsp reads back, so the field holds
        // 0 to 65535.
        encoder.writeUint16(workoutId);
        return encoder.toByteArray();
    }

    public static StopTransferRsp decodeRsp(Decoder decoder) {
        try {
            final int workoutId = decoder.readUnsignedShort();
            final int resultCode = decoder.readUnsignedByte();

            final ResponseStatus result = ResponseStatus.fromCode(resultCode);
            // An unrecognised code is logged and rejected here. Only exceptions from the reads
            // reach the catch.
            if (result == null) {
                log.error("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new StopTransferRsp(workoutId, result);

        } catch (Exception e) {
            log.error("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static class StopTransferRsp extends WorkoutStopTransferPacket {

        public ResponseStatus getResult() {
            return result;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @Override
        public String toString() {
            return "BWorkoutStopTransferPacket.Rsp [" + "workoutId=" + workoutId + ", result=" + result + "]";
        }

        final ResponseStatus result;
        final int workoutId;

        /**
         * Private, so a StopTransferRsp is built only by decodeRsp after the result has been
         * checked.
         */
        private StopTransferRsp(int workoutId, ResponseStatus result) {
            this.workoutId = workoutId;
            this.result = result;
        }

    }

    private static final TagLogger log = new TagLogger("BWorkoutStopTransferPacket");
}
