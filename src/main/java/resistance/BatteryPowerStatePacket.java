/*
 * Decodes a single state byte and shows it in hex.
 */
package resistance;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Battery Power State: one byte of state bits.
 */
public class BatteryPowerStatePacket extends Packet {

    private final int state;

    public BatteryPowerStatePacket(Decoder decoder) {
        super(4);
        // Read as unsigned, so the value is 0 to 255 and prints as one or two hex digits without
        // padding.
        state = decoder.readUnsignedByte();
    }

    @Override
    public String toString() {
        return "BatteryPowerStatePacket [state=0x" + Integer.toHexString(state) + "]";
    }
}
