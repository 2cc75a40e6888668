/*
 * Decodes a peripheral's preferred connection parameters from four unsigned 16-bit values. The two
 * interval values are converted to milliseconds; latency and timeout are kept as raw counts.
 * decode logs any exception and returns null, so callers must check for null.
 */
package device.packets;

import app.logging.TagLogger;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class PeriphPrefConnParamPacket extends Packet {

    private static final TagLogger log = new TagLogger("PeriphPrefConnParamPacket");

    private final float minConnIntervalMs;
    private final float maxConnIntervalMs;
    private final int slaveLatency;
    private final int timeoutMultiplier;

    public PeriphPrefConnParamPacket(float minConnIntervalMs, float maxConnIntervalMs, int slaveLatency, int timeoutMutliplier) {
        super(180);
        this.minConnIntervalMs = minConnIntervalMs;
        this.maxConnIntervalMs = maxConnIntervalMs;
        this.slaveLatency = slaveLatency;
        this.timeoutMultiplier = timeoutMutliplier;
    }

    public static PeriphPrefConnParamPacket decode(Decoder decoder) {
        try {
            // Each interval unit is 1.25 ms (10/8), so a raw 24 becomes 30.0 ms and a raw 40
            // becomes 50.0 ms.
            float minConnIntervalMs = decoder.readUnsignedShort() * (10f/8f);
            float maxConnIntervalMs = decoder.readUnsignedShort() * (10f/8f);
            // Latency and the timeout multiplier are stored unscaled, exactly as read.
            int slaveLatency = decoder.readUnsignedShort();
            int timeoutMutliplier = decoder.readUnsignedShort();

            return new PeriphPrefConnParamPacket(minConnIntervalMs, maxConnIntervalMs, slaveLatency, timeoutMutliplier);
        } catch (Exception e) {
            log.error("decode Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "PeriphPrefConnParamPacket [minConnIntervalMs=" + minConnIntervalMs + ", maxConnIntervalMs=" + maxConnIntervalMs + ", slaveLat=" + slaveLatency + ", timeoutMutliplier=" + timeoutMultiplier + "]";
    }
}
