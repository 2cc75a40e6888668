/*
 * Holds a set-target-tilt response, whose value is read once and scaled down by 100.
 */
package atcp.packets;

import com.ralrevio.common.codecs.Decoder;

public class SetTargetTiltPacket extends AtcpRequest {

    private final double targetTilt;

    protected SetTargetTiltPacket(int opCode, Decoder decoder) {
        super(259, opCode);
        // A raw 1234 becomes 12.34 and a raw -250 becomes -2.5.
        this.targetTilt = decoder.readShort() / 100d;
    }

    public double getTargetTilt() {
        return targetTilt;
    }

    @Override
    public String toString() {
        return "ATCPR_SetTargetTiltPacket [" + targetTilt + "]";
    }
}
