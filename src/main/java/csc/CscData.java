package csc;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.data.CadenceData;
import app.data.CrankWheelData;

/**
 * Cycling speed and cadence measurement: a flags byte, then the cumulative wheel revolutions
 * (32 bits) and last wheel event time (flag 0x01), then the cumulative crank revolutions and last
 * crank event time (flag 0x02); event times count 1/1024 s. A part that is absent is null.
 */
public class CscData extends Packet implements CadenceData, CrankWheelData {

    private static final int TYPE = 10843;

    private static final int TICKS_PER_SECOND = 1024;

    private final Integer crankRevs;

    private final Integer crankTime;

    private final Long wheelRevs;

    private final Integer wheelTime;

    public CscData(long timeMs, long ticks, Integer crankRevs, Integer crankTime, Long wheelRevs, Integer wheelTime) {
        super(TYPE, timeMs, ticks);
        this.crankRevs = crankRevs;
        this.crankTime = crankTime;
        this.wheelRevs = wheelRevs;
        this.wheelTime = wheelTime;
    }

    public CscData(Decoder decoder) {
        super(TYPE);
        // Wheel data comes before crank data in the packet, so the order of the two checks must
        // stay the same.
        final int flags = decoder.readUnsignedByte();
        if ((flags & 0x01) != 0) {
            wheelRevs = decoder.readUnsignedInt();
            wheelTime = decoder.readUnsignedShort();
        } else {
            wheelRevs = null;
            wheelTime = null;
        }
        if ((flags & 0x02) != 0) {
            // Crank revolutions are 16 bits, unlike the 32-bit wheel count.
            crankRevs = decoder.readUnsignedShort();
            crankTime = decoder.readUnsignedShort();
        } else {
            crankRevs = null;
            crankTime = null;
        }
    }

    @Override
    public boolean hasCrank() {
        return crankRevs != null;
    }

    @Override
    public int getCrankRevsRollover() {
        return TICKS_PER_SECOND;
    }

    @Override
    public int getCrankRevs() {
        // Call this only when hasCrank is true; an absent value is null and throws
        // NullPointerException when unboxed.
        return crankRevs;
    }

    @Override
    public int getCrankTime() {
        return crankTime;
    }

    @Override
    public boolean hasWheel() {
        return wheelRevs != null;
    }

    @Override
    public int getWheelRevsRollover() {
        return TICKS_PER_SECOND;
    }

    /**
     * @return the last wheel event time, as CrankWheelHelper reads it
     */
    @Override
    public int getWheelRevs() {
        // Like getWheelTimestamp, call this only when hasWheel is true, because an absent value
        // throws when unboxed.
        return wheelTime;
    }

    /**
     * @return the cumulative wheel revolutions, as CrankWheelHelper reads it
     */
    @Override
    public long getWheelTimestamp() {
        return wheelRevs;
    }

    @Override
    public String toString() {
        return "CscData [crank=" + crankRevs + "@" + crankTime + " wheel=" + wheelRevs + "@" + wheelTime + "]";
    }
}
