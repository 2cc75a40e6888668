/*
 * Decodes the start-transfer response into a StartTransferRsp. The private base constructor means
 * instances come only from nested classes, built here by decodeRsp. Fields are read in a fixed
 * order, an unknown result code is rejected, and a trailing format byte is optional. Any exception
 * is logged and yields null.
 */
package wahoo.workout.codec;

import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;

import protocol.status.ResponseStatus;

/**
 * Response to a workout start-transfer request.
 *
 */
public abstract class WorkoutStartTransferPacket extends WorkoutPacket {

    private WorkoutStartTransferPacket() {
        super(160);
    }

    // ///////////////////////////////////////////////////////////////////////
    // Rsp
    // ///////////////////////////////////////////////////////////////////////

    public static StartTransferRsp decodeRsp(Decoder decoder) {
        try {
            // Layout: 2-byte workout id, 4-byte unsigned relative time held in a long so large
            // values stay positive, 1-byte total size, 1-byte result code, then an optional format
            // byte.
            final int workoutId = decoder.readUnsignedShort();
            final long relTimeMs = decoder.readUnsignedInt();
            final int totalSize = decoder.readUnsignedByte();

            final int resultCode = decoder.readUnsignedByte();
            final ResponseStatus result = ResponseStatus.fromCode(resultCode);
            // A code ResponseStatus does not recognise returns null directly without reaching the
            // catch.
            if (result == null) {
                log.error("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            final int format;
            // For example, an 8-byte payload ends at the result code and is not extended, while a
            // ninth byte of 3 or more makes hasExtendedFormat true.
            if (decoder.remaining() > 0) {
                format = decoder.readUnsignedByte();
            } else {
                // Format defaults to 2 when the field is absent
                format = 2;
            }
            return new StartTransferRsp(workoutId, relTimeMs, totalSize, format, result);

        } catch (Exception e) {
            log.error("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static class StartTransferRsp extends WorkoutStartTransferPacket {

        public long getRelTimeMs() {
            return relTimeMs;
        }

        public ResponseStatus getResult() {
            return result;
        }

        public int getTotalSize() {
            return totalSize;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        public boolean hasExtendedFormat() {

            // With the threshold at 3, the default format 2 never counts as extended.
            return format >= 3;
        }

        @Override
        public String toString() {
            return "BWorkoutStartTransferPacket.Rsp [" + "workoutId=" + workoutId + ", relTimeMs=" + relTimeMs + " format=" + format
                    + ", result=" + result + "]";
        }

        private final int workoutId;
        private final long relTimeMs;
        private final int totalSize;
        final ResponseStatus result;
        private final int format;

        private StartTransferRsp(int workoutId, long relTimeMs, int totalSize, int format, ResponseStatus result) {
            this.workoutId = workoutId;
            this.relTimeMs = relTimeMs;
            this.totalSize = totalSize;
            this.format = format;
            this.result = result;
        }

    }

    // ///////////////////////////////////////////////////////////////////////
    // Other
    // ///////////////////////////////////////////////////////////////////////

    private static final TagLogger log = new TagLogger("BWorkoutStartTransferPacket");

}
