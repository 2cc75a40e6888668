/*
 * Decodes a stop-transfer reply into a StopTransferResponse with a workout id and result status,
 * and builds the matching request bytes. decode21 reads what follows the code byte; it returns
 * null for an unknown result code or if reading throws.
 */
package app.renvorio;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

import app.logging.TagLogger;

import protocol.status.ResponseStatus;

import app.codec.BinaryEncoder;

public abstract class BFitStopTransferPacket extends BFitPacket {

    private static final TagLogger LOG = new TagLogger("BFitStopTransferPacket");

    public static class StopTransferResponse extends BFitStopTransferPacket {

        final int workoutId;
        final ResponseStatus result;

        public ResponseStatus getResult() {
            return result;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @Override
        public String toString() {
            return "BFitStopTransferPacket.Rsp [workoutId=" + workoutId + ", result=" + result + "]";
        }

        private StopTransferResponse(int workoutId, @NonNull ResponseStatus result) {
            this.workoutId = workoutId;
            this.result = result;
        }
    }

    public static StopTransferResponse decode21(@NonNull Decoder decoder) {
        try {
            // The workout id is read before the result code, and the result is checked only after
            // both are read.
            int workoutId = decoder.readUnsignedShort();
            int rspResultCode = decoder.readUnsignedByte();

            ResponseStatus result = ResponseStatus.fromCode(rspResultCode);
            if (result == null) {
                LOG.error("decodeRsp invalid resultCode", rspResultCode);
                return null;
            }

            return new StopTransferResponse(workoutId, result);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the STOP_TRANSFER code (1) as one unsigned byte followed by the workout id as an
     * unsigned 16-bit value, so encode(5) yields a three-byte array starting with 1.
     */
    public static byte[] encode(int workoutId) {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(BFitPacket.Opcode.STOP_TRANSFER.getCode());
        encoder.writeUint16(workoutId);
        return encoder.toByteArray();
    }

    private BFitStopTransferPacket() {
        // Fixed id 215 for every stop-transfer packet.
        super(Integer.class.cast(215));
    }
}
