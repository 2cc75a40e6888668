/*
 * Holds a wheel-base-changed event, whose new wheel base is read with readUnsignedShort right
 * after the event code byte.
 */
package atcp.packets;

import com.ralrevio.common.codecs.Decoder;

public class WheelBaseChangedPacket extends AtcpEvent {

    private final int wheelBase;

    protected WheelBaseChangedPacket(Decoder decoder, EventCode2 eventCode) {
        super(264, eventCode);
        // This is the only payload read for this event, so the decoder is left right after it.
        wheelBase = decoder.readUnsignedShort();
    }

    public int getWheelBase() {
        return wheelBase;
    }

    @Override
    public String toString() {
        return "ATCPE_WheelBaseChangedPacket [" + wheelBase + "]";
    }
}
