package footpod;

import com.ralrevio.connector.packets.Packet;

/**
 * Running speed and cadence. Measured from bytes: a flags byte (bit 0 stride present, bit 1
 * distance present, bit 2 running), speed in 1/256 m/s as two bytes, cadence in steps per
 * minute as one byte, then stride in cm as two bytes and total distance in 1/10 m as four
 * bytes when present, all little-endian. From an ANT+ footpod each value comes on its own.
 */
public class FootpodData extends Packet {

    /**
     * Each field stays null until it is given. hasX must be checked before getX, because unboxing
     * null throws NullPointerException.
     */
    private Integer stepRate;

    private Double speed;

    private Double stride;

    private Long distance;

    private Long steps;

    private boolean running;

    public FootpodData() {
        super(95);
    }

    /**
     * At least 4 bytes are needed, plus 2 when stride is flagged and 4 when distance is flagged.
     * steps is never set from bytes.
     */
    public FootpodData(byte[] data) {
        super(95);
        final int flags = data[0] & 0xFF;
        // Example: 0x00, 0x03 gives 768 / 256 = 3.0 m/s.
        speed = ((data[1] & 0xFF) | ((data[2] & 0xFF) << 8)) / 256.0;
        stepRate = data[3] & 0xFF;
        int index = 4;
        if ((flags & 0x01) != 0) {
            // Centimeters to meters. Example: 0x96, 0x00 gives 150 cm = 1.5 m.
            stride = ((data[index] & 0xFF) | ((data[index + 1] & 0xFF) << 8)) / 100.0;
            index += 2;
        }
        if ((flags & 0x02) != 0) {
            // The 32-bit value is built in a long, so values above 2^31 stay positive.
            distance = (data[index] & 0xFFL) | ((data[index + 1] & 0xFFL) << 8) | ((data[index + 2] & 0xFFL) << 16)
                    | ((data[index + 3] & 0xFFL) << 24);
        }
        running = (flags & 0x04) != 0;
    }

    /**
     * This form leaves distance null.
     */
    public FootpodData(int cadence, long steps, double speed, double stride, boolean running) {
        super(95);
        this.stepRate = cadence;
        this.steps = steps;
        this.speed = speed;
        this.stride = stride;
        this.running = running;
    }

    public boolean hasStepRate() {
        return stepRate != null;
    }

    public int getStepRate() {
        return stepRate;
    }

    /**
     * Sets the step rate read by getStepRate.
     */
    public void setCadence(int stepRate) {
        this.stepRate = stepRate;
    }

    public boolean hasSpeed() {
        return speed != null;
    }

    public double getSpeed() {
        return speed;
    }

    /**
     * Returns the same value as getSpeed, in m/s.
     */
    public double getSpeedMps() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public boolean hasStride() {
        return stride != null;
    }

    /**
     * @return stride length in meters
     */
    public double getStride() {
        return stride;
    }

    public boolean hasDistance() {
        return distance != null;
    }

    /**
     * @return total distance in 1/10 m
     */
    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public boolean hasSteps() {
        return steps != null;
    }

    public long getSteps() {
        return steps;
    }

    public void setStepCount(long steps) {
        this.steps = steps;
    }

    @Override
    public String toString() {
        return "FootpodData [stepRate=" + stepRate + " speed=" + speed + " stride=" + stride + " distance=" + distance
                + " steps=" + steps + " running=" + running + "]";
    }
}
