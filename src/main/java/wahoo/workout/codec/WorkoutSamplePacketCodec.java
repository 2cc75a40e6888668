/*
 * Rebuilds workout samples from a reassembled blob. decodeSamples optionally gunzips the data,
 * then reads records that each advance the time by one sample period. Each record updates only the
 * values it lists and carries every other value over from the previous sample. decodePart wraps
 * single blob parts as SamplePartRsp, and readValue turns each value type's raw bytes into a
 * float. Callers must pass a previous sample, which seeds both the time and the values.
 */
package wahoo.workout.codec;

import app.codec.GzipCodec;
import app.logging.TagLogger;
import blob.BlobCodec;
import blob.BlobData;
import blob.SequencedPacket;
import com.ralrevio.common.codecs.Decoder;

import java.util.EnumMap;

import collections.ArrayQueue;
import model.WorkoutValueType;
import model.WorkoutSample;

/**
 * Request/Response to get the samples for a particular workout.
 *
 */
public class WorkoutSamplePacketCodec {

    public static ArrayQueue<SampleRsp> decodeSamples(BlobData blob, SampleRsp prev, int sampleRateSeconds, boolean isCompressed) {
        // A null seed throws AssertionError before the try block, so it is never converted into a
        // null return.
        if (prev == null) {
            throw new AssertionError();
        }

        try {
            ArrayQueue<SampleRsp> samples = new ArrayQueue<SampleRsp>();
            byte[] data = blob.getData();

            Decoder decoder;

            if (isCompressed) {
                byte[] decompressed = GzipCodec.decompress(data);
                log.info("decodeSampleGroup data is compressed, decompressing", data.length, ">", decompressed.length);
                decoder = new Decoder(decompressed);
            } else {
                decoder = new Decoder(data);
            }

            // Records continue until the input runs out, so an empty blob returns an empty queue.
            while (decoder.remaining() > 0) {
                // For example, a previous sample at 10000 ms with a 5 second rate gives 15000 ms,
                // and the next record gives 20000 ms.
                final long relTimeMs = prev.getRelTimeMs() + sampleRateSeconds * 1000;

                final SampleRsp sample = new SampleRsp(relTimeMs);

                // Copying the previous map first means a record with zero pairs repeats the
                // previous sample's values unchanged.
                sample.values.putAll(prev.values);

                // This byte counts the type and value pairs that follow in this record, from 0 to
                // 255.
                int combosRemaining = decoder.readUnsignedByte();

                for (int i = 0; i < combosRemaining; i++) {
                    final int typeCode = decoder.readUnsignedByte();

                    final WorkoutValueType type = WorkoutValueType.fromCode(typeCode);

                    if (type != null) {
                        float value = readValue(decoder, type);
                        sample.values.put(type, value);

                    } else {
                        // Skipping an unknown code by its length from WorkoutValueType.getLength
                        // keeps the decoder aligned on the next pair.
                        int typeLength = WorkoutValueType.getLength(typeCode);
                        decoder.readBytes(typeLength);
                        log.warn("decodeRsp invalid typeCode", typeCode, "ignoring", typeLength, "bytes");
                    }
                }

                samples.add(sample);

                // The new sample becomes the base for the next record, so time and values chain
                // through the whole blob.
                prev = sample;
            }

            return samples;

        } catch (Exception e) {
            log.error("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each type has a fixed width. One-byte and two-byte fields are scaled linearly from 0..255 or
     * 0..65535 onto a range, and some types are raw floats. For example, ELEVATION maps raw 0 to
     * -1000 and 65535 to 9000. GRADE maps 0 to -45, 255 to 45 and 128 to about 0.18.
     */
    private static float readValue(Decoder decoder, WorkoutValueType type) {
        switch (type) {
            case LAP_INDEX:
            case INTERVAL_INDEX:
            case ACTIVE:
                return decoder.readUnsignedByte();
            case CADENCE:
            case HEARTRATE:
                // For example, raw 255 gives 4.25 and raw 60 gives 60 * 4.25 / 255 = 1.0.
                return decoder.readUnsignedByte() * 4.25f / 255.0f;
            case BATTERY_LOCAL:
                return decoder.readUnsignedByte() * 100.0f / 255.0f;
            case SPEED:
                return decoder.readUnsignedShort() * 55.6f / 65535.0f;
            case DISTANCE:
            case WORK:
            case GPS_LAT:
            case GPS_LON:
            case ROUTE_LAT:
            case ROUTE_LON:
            case HEART_BEATS:
                return decoder.readFloat();
            case ELEVATION:
                return decoder.readUnsignedShort() * 1.0f / 65535.0f * 10000.0f - 1000.0f;
            case GRADE:
                return decoder.readUnsignedByte() * 1.0f / 255.0f * 90.0f - 45.0f;
            case TEMPERATURE:
                return decoder.readUnsignedByte() * 1.0f / 255.0f * 120.0f - 60.0f;
            case GPS_HEADING:
            case ROUTE_HEADING:
                return decoder.readUnsignedByte() * 360.0f / 255.0f;
            case POWER_BIKE:
                return decoder.readUnsignedShort() * 3000.0f / 65535.0f;
            case POWER_BIKE_LR_BALANCE:
            case SATURATED_HEMOGLOBIN:
                return decoder.readUnsignedShort() * 100.0f / 65535.0f;
            case HEMOGLOBIN_CONCENTRATION:
                return decoder.readUnsignedShort() * 40.0f / 65535.0f;
            // A type known to WorkoutValueType but missing from this switch throws, and the outer
            // catch turns that into a null result for the whole blob.
            default:
                throw new AssertionError(type.name());
        }
    }

    /**
     * Passes false where the workout data and deletion parts pass true. A null part gives null
     * without logging.
     */
    public static SamplePartRsp decodePart(Decoder decoder, boolean isCompressed) {
        final SequencedPacket packet = BlobCodec.decodeBlobPacket(decoder, false, isCompressed);
        if (packet != null) {
            return new SamplePartRsp(packet);
        } else {
            return null;
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Classes
    // ///////////////////////////////////////////////////////////////////////

    public static class SamplePartRsp extends WorkoutPacket implements SequencedPacket {

        private final SequencedPacket part;

        public SamplePartRsp(SequencedPacket part) {
            super(162);
            this.part = part;
        }

        @Override
        public Integer getId() {
            return part.getId();
        }

        @Override
        public byte[] getData() {
            return part.getData();
        }

        @Override
        public boolean isLast() {
            return part.isLast();
        }

        @Override
        public int getSeq() {
            return part.getSeq();
        }

        @Override
        public String toString() {
            return "BWorkoutSamplePacket.RspPart [" + part + "]";
        }

    }

    public static class SampleRsp implements WorkoutSample {

        private final long relTimeMs;

        /**
         * Each sample owns its map, filled from a copy of the previous sample's, so later puts
         * never alter earlier samples.
         */
        private final EnumMap<WorkoutValueType, Float> values = new EnumMap<WorkoutValueType, Float>(
                WorkoutValueType.class);

        public SampleRsp(long relTimeMs) {
            this.relTimeMs = relTimeMs;
        }

        public long getRelTimeMs() {
            return relTimeMs;
        }

        @Override
        public String toString() {
            return "BWorkoutSamplePacket.Rsp [relTimeMs=" + relTimeMs + ", values=" + values.size() + "]";
        }

    }

    // ///////////////////////////////////////////////////////////////////////
    // Attributes
    // ///////////////////////////////////////////////////////////////////////

    private static final TagLogger log = new TagLogger("BWorkoutSamplePacket");

}
