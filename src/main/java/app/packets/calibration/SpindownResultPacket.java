/*
 * Decodes a TRAINER_SPINDOWN_RESULT message that TrainerPacket.decode receives outside a RESPONSE
 * into a time in seconds, a temperature and a raw 16-bit offset, each taken from one pair of
 * payload bytes.
 */
package app.packets.calibration;

import app.codec.ByteUtils;

public class SpindownResultPacket extends TrainerPacket {

    private final float time;
    private final float temperature;
    private final int offset;

    /**
     * The payload needs at least six bytes; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public SpindownResultPacket(byte[] payload) {
        super(49);

        int timeMs = ByteUtils.toUnsignedShort(payload[0], payload[1]);
        int temp100C = ByteUtils.toUnsignedShort(payload[2], payload[3]);
        int brakeStrength1e6 = ByteUtils.toUnsignedShort(payload[4], payload[5]);

        // A raw value of 2500 becomes 2.5.
        this.time = (float) (timeMs / 1000.0);
        // Stored in hundredths with 300 subtracted: a raw 32000 gives 320.0 - 300 = 20.0, and a
        // raw 0 gives -300.0.
        this.temperature = (float) ((float) (temp100C / 100.0) - 300.0);
        this.offset = brakeStrength1e6;
    }

    public int getOffset() {
        return this.offset;
    }

    public float getTemperature() {
        return this.temperature;
    }

    public float getTime() { return this.time; }

    @Override
    public String toString() {
        return "CPMCPW_SpindownResultPacket [offset=" + this.offset + ", "
            + "temp=" + this.temperature + ", time=" + this.time + "]";
    }
}
