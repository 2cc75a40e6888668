package protocol;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Button status of a display: one byte with a bit for each pressed button (ids 1, 2, 4, 8 and
 * 0x10), then the index of the page shown.
 */
public class PageStatusPacket extends Packet {

    private final int buttonBits;
    private final int pageIndex;

    public PageStatusPacket(Decoder decoder) {
        super(74);
        // The button bits come first in the data, then the page index, so the reads keep that
        // order.
        buttonBits = decoder.readUnsignedByte();
        pageIndex = decoder.readUnsignedByte();
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * @param buttonId the button's bit
     * @return true when that button is pressed
     */
    public boolean getButtonState(int buttonId) {
        // buttonId is used as a mask. A combined mask such as 0x03 returns true when either button
        // is pressed.
        return (buttonBits & buttonId) != 0;
    }

    @Override
    public String toString() {
        return "PageStatusPacket [buttons=0x" + Integer.toHexString(buttonBits) + " page=" + pageIndex + "]";
    }
}
