package resistance;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Battery Power State: one byte of state bits.
 */
public class ResistanceStatusPacket extends Packet {

    private final int state;

    public ResistanceStatusPacket(Decoder decoder) {
        super(4);
        // One unsigned byte, so the state is 0 to 255.
        state = decoder.readUnsignedByte();
    }

    @Override
    public String toString() {
        return "ResistanceStatusPacket [state=0x" + Integer.toHexString(state) + "]";
    }
}
