/*
 * Decodes the reply to a pair or unpair request, which SensorPacket.create reaches for opcode 4.
 * The result is an immutable response holding the sensor id, the pair flag and a PairResult. Any
 * failure, whether a thrown exception or an unknown result code, is logged and turned into a null
 * return, so callers must check for null.
 */
package sensor.packets;

import com.ralrevio.common.codecs.Decoder;

import app.logging.TagLogger;
import protocol.status.PairResult;

/**
 * Pair/UnPair Sensor Packet.
 */
public abstract class PairSensorPacket extends SensorPacket {
    private static final TagLogger log = new TagLogger("BPairSensorPacket");

    protected PairSensorPacket() {
        super(171);
    }

    public static PairSensorResponse decode(Decoder decoder) {
        try {
            // Wire order: a two-byte unsigned sensor id, a boolean pair flag, then a one-byte
            // result code.
            int sensorId = decoder.readUnsignedShort();
            boolean pair = decoder.readBoolean();
            int resultCode = decoder.readUnsignedByte();
            PairResult result = PairResult.fromCode(resultCode);

            // A code that PairResult.fromCode does not map yields null, and the whole packet is
            // dropped.
            if (result == null) {
                log.error("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new PairSensorResponse(sensorId, pair, result);
        } catch (Exception e) {
            log.error("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static class PairSensorResponse extends PairSensorPacket {
        private final int sensorId;

        private final boolean pair;

        private final PairResult result;

        public PairSensorResponse(int sensorId, boolean pair, PairResult result) {
            this.sensorId = sensorId;
            this.pair = pair;
            this.result = result;
        }

        public PairResult getResult() {
            return result;
        }

        public int getSensorId() {
            return sensorId;
        }

        /**
         * Returns the pair flag exactly as read from the wire; it is not checked against the
         * result.
         */
        public boolean isPaired() {
            return pair;
        }

        @Override
        public String toString() {
            return "BPairSensorPacket.Rsp [sensorId=" + sensorId + ", pair=" + pair + ", result=" + result + "]";
        }
    }
}
