/*
 * Decodes a start-transfer reply into an immutable StartTransferResponse holding the format,
 * workout id, file offset, result status and next offset. decode20 expects the code byte to have
 * been consumed already, as BFitPacket.decode does, and returns null on an unknown result code or
 * on any exception while reading.
 */
package app.renvorio;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

import app.logging.TagLogger;

import protocol.status.ResponseStatus;

public abstract class BFitStartTransferPacket extends BFitPacket {

    private static final TagLogger LOG = new TagLogger("BFitStartTransferPacket");

    public static class StartTransferResponse extends BFitStartTransferPacket {

        private final int format;
        private final int workoutId;
        private final long fileOffset;
        private final ResponseStatus result;
        private final long nextOffset;

        public long getFileOffset() {
            return fileOffset;
        }

        public long getNextOffset() {
            return nextOffset;
        }

        public ResponseStatus getResult() {
            return result;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @Override
        public String toString() {
            return "BFitStartTransferPacket.Rsp [format=" + format + ", workoutId=" + workoutId + ", fileOffset=" + fileOffset + ", result=" + result + "]";
        }

        private StartTransferResponse(int format, int workoutId, long fileOffset, @NonNull ResponseStatus result, long nextOffset) {
            this.workoutId = workoutId;
            this.fileOffset = fileOffset;
            this.format = format;
            this.result = result;
            this.nextOffset = nextOffset;
        }
    }

    /**
     * Fields are read in this order: format, workout id, file offset, result code, next offset.
     * All are read before the result code is checked, so an unknown code still consumes the whole
     * record.
     */
    public static StartTransferResponse decode20(@NonNull Decoder decoder) {
        try {
            int format = decoder.readUnsignedByte();
            int workoutId = decoder.readUnsignedShort();
            long fileOffset = decoder.readUnsignedInt();
            int rspResultCode = decoder.readUnsignedByte();
            long nextOffset = decoder.readUnsignedInt();

            ResponseStatus result = ResponseStatus.fromCode(rspResultCode);
            // An unrecognized result code rejects the whole reply rather than building one with a
            // null status.
            if (result == null) {
                LOG.error("decodeRsp invalid resultCode", rspResultCode);
                return null;
            }

            return new StartTransferResponse(format, workoutId, fileOffset, result, nextOffset);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    private BFitStartTransferPacket() {
        // Every start-transfer packet carries the fixed id 214.
        super(Integer.class.cast(214));
    }
}
