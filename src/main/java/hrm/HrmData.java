package hrm;

import com.ralrevio.connector.packets.Packet;

/**
 * Heart Rate Measurement: a flags byte, then the rate as one byte, or as two bytes
 * little-endian when bit 0 of the flags is set.
 */
public class HrmData extends Packet {

    private final int bpm;

    /**
     * Needs 2 bytes, or 3 when bit 0 is set. Example: flags 0x01 and bytes 0x2C, 0x01 give 300
     * bpm.
     */
    public HrmData(byte[] data) {
        super(39);
        final int flags = data[0] & 0xFF;
        if ((flags & 0x01) != 0) {
            bpm = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);
        } else {
            bpm = data[1] & 0xFF;
        }
    }

    /**
     * The timestamp and tick count go to the Packet base.
     */
    public HrmData(long timeMs, long ticks, int bpm) {
        super(39, timeMs, ticks);
        this.bpm = bpm;
    }

    public int getBpm() {
        return bpm;
    }

    @Override
    public String toString() {
        return "HrmData [" + bpm + "]";
    }
}
