/*
 * Holds a get-tilt-limits response made of two values read back to back, minimum first, then
 * maximum.
 */
package atcp.packets;

import com.ralrevio.common.codecs.Decoder;

public class GetTiltLimitsPacket extends AtcpRequest {

    private final double minTilt;
    private final double maxTilt;

    protected GetTiltLimitsPacket(int opCode, Decoder decoder) {
        super(261, opCode);
        // Unlike the tilt readings in this package these are not divided by 100, so a raw 45 is
        // stored as 45.0; min is read before max to follow payload order.
        this.minTilt = decoder.readShort();
        this.maxTilt = decoder.readShort();
    }

    public static byte requestCode() {
        return (byte) OpCode.GET_TILT_LIMITS.getCode();
    }

    public double getMaxTilt() {
        return maxTilt;
    }

    public double getMinTilt() {
        return minTilt;
    }

    @Override
    public String toString() {
        return "ATCPR_GetTiltLimitsPacket [" + minTilt + "," + maxTilt + "]";
    }
}
