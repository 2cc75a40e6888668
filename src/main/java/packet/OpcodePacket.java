package packet;

import com.ralrevio.connector.packets.Packet;

/**
 * Base of the packets whose first byte is an opcode.
 */
public abstract class OpcodePacket extends Packet {

    /**
     * Subclasses pass their own packet type to the Packet base.
     */
    protected OpcodePacket(int packetType) {
        super(packetType);
    }
}
