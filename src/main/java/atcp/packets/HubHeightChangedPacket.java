/*
 * Holds a hub-height-changed event, whose new height is read with readUnsignedShort right after
 * the event code byte.
 */
package atcp.packets;

import com.ralrevio.common.codecs.Decoder;

public class HubHeightChangedPacket extends AtcpEvent {

    private final int hubHeight;

    protected HubHeightChangedPacket(Decoder decoder, EventCode2 eventCode) {
        super(263, eventCode);
        // This is the only payload read for this event, so the decoder is left right after it.
        this.hubHeight = decoder.readUnsignedShort();
    }

    public int getHubHeight() {
        return hubHeight;
    }

    @Override
    public String toString() {
        return "ATCPE_HubHeightChangedPacket [" + hubHeight + "]";
    }
}
