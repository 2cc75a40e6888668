/*
 * Carries a battery percentage, either given directly or read as one unsigned byte from a decoder.
 */
package event;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Battery Level: the battery charge in percent, one byte; -1 when there is none.
 */
public class BatteryLevelPacket extends Packet {

    private final int percent;

    public BatteryLevelPacket(int percent) {
        super(1);
        this.percent = percent;
    }

    public BatteryLevelPacket(Decoder decoder) {
        super(1);
        // An empty payload gives -1 instead of a read, so 0 to 255 means a byte was read and -1
        // means none was.
        this.percent = decoder.remaining() > 0 ? decoder.readUnsignedByte() : -1;
    }

    public int getPercent() {
        return percent;
    }

    @Override
    public String toString() {
        return "BatteryLevelPacket [" + percent + "%]";
    }
}
