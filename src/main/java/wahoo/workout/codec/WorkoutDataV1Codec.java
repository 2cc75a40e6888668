/*
 * Decodes requests and responses for a single workout data value. decodeReq parses the workout
 * number, data type, average type and an optional lap or interval index. decodeRsp reuses
 * decodeReq for that same prefix and then reads an optional value. Both return null after logging
 * when input is malformed. The response keeps its request and answers its getters from it.
 */
package wahoo.workout.codec;

import app.logging.Logger;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

/**
 * Request/Response to get data for a particular workout.
 *
 */
public abstract class WorkoutDataV1Codec {

    public static WorkoutDataV1Req decodeReq(Decoder decoder) {
        try {
            // Fixed layout: 2-byte workout number, 1-byte data type code, 1-byte average type
            // code, 2-byte lap index, 2-byte interval index, for 8 bytes in total.
            int workoutNum = decoder.readUnsignedShort();

            final int cruxDataTypeCode = decoder.readUnsignedByte();

            final CruxDataType cruxDataType = CruxDataType.fromCode(cruxDataTypeCode);
            // A null from fromCode throws, so the catch below logs the message and returns null
            // rather than a request with a missing type.
            if (cruxDataType == null) {
                throw new Exception("Invalid cruxDataType " + cruxDataTypeCode);
            }

            int cruxAvgTypeCode = decoder.readUnsignedByte();
            final CruxAvgType cruxAvgType = CruxAvgType.fromCode(cruxAvgTypeCode);
            if (cruxAvgType == null) {
                throw new Exception("Invalid cruxAvgType " + cruxAvgTypeCode);
            }

            Integer lapIndex = decoder.readUnsignedShort();
            // 0xFFFF marks the index as absent. For example, bytes FF FF read as 65535 and become
            // null, while 0 stays a real index.
            if (lapIndex == 0xFFFF) {
                lapIndex = null;
            }

            Integer intervalIndex = decoder.readUnsignedShort();
            if (intervalIndex == 0xFFFF) {
                intervalIndex = null;
            }

            // At most one of the two indices may be present, so a request naming both is rejected
            // here.
            if (lapIndex != null && intervalIndex != null) {
                throw new Exception("lap & interval index cannot both be defined");
            }

            return new WorkoutDataV1Req(workoutNum, cruxDataType, cruxAvgType, lapIndex, intervalIndex);

        } catch (Exception e) {
            Logger.error(TAG, "decodeReq Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static WorkoutDataV1Rsp decodeRsp(Decoder decoder) {
        try {
            // The response starts with the same 8-byte layout as the request, so decodeReq moves
            // the decoder past it before the value is read.
            final WorkoutDataV1Req req = decodeReq(decoder);

            if (req == null) {
                Logger.info(TAG, "decodeReq failed");
                return null;
            } else {
                Double value = null;

                // The value is optional and stays null when fewer than 4 bytes are left.
                if (decoder.remaining() >= 4) {
                    value = (double) decoder.readFloat();

                    // TIME is sometimes sent as long
                    if (req.getDataType() == CruxDataType.TIME && decoder.remaining() == 6) {
                        value = (double) decoder.readLong48();
                    }
                }

                return new WorkoutDataV1Rsp(req, value);
            }
        } catch (Exception e) {
            Logger.error(TAG, "decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Classes
    // ///////////////////////////////////////////////////////////////////////

    public static class WorkoutDataV1Req extends WorkoutPacket {

        private final int workoutNum;
        private final CruxDataType dataType;
        private final CruxAvgType avgType;
        private final Integer lapIndex;

        private WorkoutDataV1Req(int workoutNum, CruxDataType dataType, CruxAvgType avgType, Integer lapIndex, Integer intervalIndex) {
            // Requests and responses in this file share opcode 159.
            super(159);
            if (lapIndex != null && intervalIndex != null) {
                Logger.logAssert("lap & interval index cannot both be defined");
            }
            this.workoutNum = workoutNum;
            this.dataType = dataType;
            this.avgType = avgType;
            this.lapIndex = lapIndex;
        }

        public CruxAvgType getAvgType() {
            return avgType;
        }

        public CruxDataType getDataType() {
            return dataType;
        }

        public Integer getLapIndex() {
            return lapIndex;
        }

        public int getWorkoutNum() {
            return workoutNum;
        }

        @Override
        public String toString() {
            return "BWorkoutDataV1Codec.Req [" + dataType + " " + avgType + " workoutNum=" + workoutNum
                    + " lapIndex=" + lapIndex + "]";
        }

    }

    public static class WorkoutDataV1Rsp extends WorkoutPacket {

        /**
         * The request answers the data type, average type, lap and workout number getters. The
         * value may be null when no value bytes followed.
         */
        private final WorkoutDataV1Req request;
        private final Double value;

        public CruxAvgType getAvgType() {
            return request.getAvgType();
        }

        public CruxDataType getDataType() {
            return request.getDataType();
        }

        public Integer getLapIndex() {
            return request.getLapIndex();
        }

        public Double getValue() {
            return value;
        }

        public int getWorkoutNum() {
            return request.getWorkoutNum();
        }

        private WorkoutDataV1Rsp(WorkoutDataV1Req request, Double value) {
            super(159);
            this.request = request;
            this.value = value;
        }

        @Override
        public String toString() {
            return "BWorkoutDataV1Codec.Rsp [req=" + request + " value=" + value + "]";
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Attributes
    // ///////////////////////////////////////////////////////////////////////

    private static final String TAG = "BWorkoutDataV1Codec";
}
