/*
 * Holds a tilt-limits-available event made of two values read back to back, minimum first, then
 * maximum.
 */
package atcp.packets;

import com.ralrevio.common.codecs.Decoder;

public class TiltLimitsAvailablePacket extends AtcpEvent {

    private final double minTilt;
    private final double maxTilt;

    protected TiltLimitsAvailablePacket(Decoder decoder, EventCode2 eventCode) {
        super(268, eventCode);
        // Not divided by 100 as the tilt values are, so a raw 45 is stored as 45.0; min must be
        // read first to match payload order.
        this.minTilt = decoder.readShort();
        this.maxTilt = decoder.readShort();
    }

    public double getMaxTilt() {
        return maxTilt;
    }

    public double getMinTilt() {
        return minTilt;
    }

    @Override
    public String toString() {
        return "ATCPE_TiltLimitsAvailablePacket [" + minTilt + "," + maxTilt + "]";
    }
}
