/*
 * Decodes a percentage byte followed by an optional state byte.
 */
package resistance;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Battery Level State: the level in percent, then one byte of state bits when present.
 */
public class BatteryLevelStatePacket extends Packet {

    private final int percent;

    private final Integer state;

    public BatteryLevelStatePacket(Decoder decoder) {
        super(8);
        // The percent byte is read unconditionally, before any remaining check.
        percent = decoder.readUnsignedByte();
        // A missing state byte leaves state null, which toString prints as null.
        state = decoder.remaining() > 0 ? decoder.readUnsignedByte() : null;
    }

    @Override
    public String toString() {
        return "BatteryLevelStatePacket [" + percent + "% state=" + state + "]";
    }
}
