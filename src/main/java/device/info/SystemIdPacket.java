/*
 * Incoming packet, built with 47 passed to Packet, that keeps every byte left in the Decoder as
 * the system id.
 */
package device.info;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class SystemIdPacket extends Packet {

    private final byte[] systemId;

    public SystemIdPacket(Decoder decoder) {
        super(47);
        systemId = decoder.readRemainingBytes();
    }

    /**
     * Returns a copy, so callers cannot change the stored array.
     */
    public byte[] getSystemId() {
        return Arrays.copyOf(systemId, systemId.length);
    }

    @Override
    public String toString() {
        return "SystemIdPacket [systemId=" + Arrays.toString(systemId) + "]";
    }

}
