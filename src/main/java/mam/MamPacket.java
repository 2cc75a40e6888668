package mam;

import com.ralrevio.connector.packets.Packet;

import app.feature.DeviceType;

/**
 * Motion analysis measurement: the activity the device is in, its event time in 1/1024 s, an
 * 8-bit motion (step) count, an optional tap count, two raw counters and the payload fields.
 */
public class MamPacket extends Packet {

    private final DeviceType deviceType;
    private final int counter;
    private final Integer motionCount;
    private final Long tapCount;
    private final int rawA;
    private final int rawB;
    private final MamPayload payload;

    public MamPacket(DeviceType deviceType, int counter, Integer motionCount, Long tapCount, int rawA, int rawB, MamPayload payload) {
        super(103);
        this.deviceType = deviceType;
        this.counter = counter;
        this.motionCount = motionCount;
        this.tapCount = tapCount;
        this.rawA = rawA;
        this.rawB = rawB;
        this.payload = payload;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Returns the same value as getDeviceType.
     */
    public DeviceType getActivityType() {
        return deviceType;
    }

    /**
     * @return the device event time in 1/1024 s, wrapping at 16 bits
     */
    public int getCounter() {
        // A difference must be taken modulo 2^16. From 65530 to 4, (4 - 65530) & 0xFFFF = 10
        // ticks, about 9.8 ms.
        return counter;
    }

    public boolean hasMotionCount() {
        return motionCount != null;
    }

    /**
     * @return the motion count, which wraps at {@link #getRolloverLimit()}
     */
    public long getInitialCounter() {
        // Unboxes the count, so it throws NullPointerException unless hasMotionCount is true.
        return motionCount;
    }

    public long getRolloverLimit() {
        return 255L;
    }

    public boolean hasTap() {
        return tapCount != null;
    }

    /**
     * Unboxes the count, so it throws NullPointerException unless hasTap is true.
     */
    public long getTapCount() {
        return tapCount;
    }

    public int getRawA() {
        return rawA;
    }

    public int getRawB() {
        return rawB;
    }

    /**
     * @return the 8-bit secondary counter (steps while running)
     */
    public int getSecondaryCount() {
        // Returns the same value as getRawB.
        return rawB;
    }

    public MamPayload getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "MamPacket [" + deviceType + " counter=" + counter + " motion=" + motionCount + " tap=" + tapCount
                + " rawA=" + rawA + " rawB=" + rawB + " " + payload + "]";
    }
}
