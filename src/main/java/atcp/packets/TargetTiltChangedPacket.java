/*
 * Holds a target-tilt-changed event, whose new target is read right after the event code byte.
 */
package atcp.packets;

import com.ralrevio.common.codecs.Decoder;

public class TargetTiltChangedPacket extends AtcpEvent {

    private final double targetTilt;

    protected TargetTiltChangedPacket(Decoder decoder, EventCode2 eventCode) {
        super(265, eventCode);
        // Scaled down by 100 into a double, so a raw 1234 becomes 12.34.
        this.targetTilt = decoder.readShort() / 100d;
    }

    public double getTargetTilt() {
        return targetTilt;
    }

    @Override
    public String toString() {
        return "ATCPE_TargetTiltChangedPacket [" + targetTilt + "]";
    }
}
