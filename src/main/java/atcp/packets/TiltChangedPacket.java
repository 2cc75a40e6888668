/*
 * Holds a current-tilt-changed event, whose tilt is read right after the event code byte.
 */
package atcp.packets;

import com.ralrevio.common.codecs.Decoder;

public class TiltChangedPacket extends AtcpEvent {

    private final double tilt;

    protected TiltChangedPacket(Decoder decoder, EventCode2 eventCode) {
        super(266, eventCode);
        // Scaled down by 100, so a raw -250 becomes -2.5.
        this.tilt = decoder.readShort() / 100d;
    }

    public double getTilt() {
        return tilt;
    }

    @Override
    public String toString() {
        return "ATCPE_TiltChangedPacket [" + tilt + "]";
    }
}
