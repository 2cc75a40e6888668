/*
 * Packet, built with 38 passed to Packet, that holds a hardware revision string. Every constructor
 * ends in the String one: an int becomes its decimal text, and decoded text is trimmed.
 */
package device.info;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class HardwareRevisionPacket extends Packet {

    private final String revision;

    /* Outgoing constructor */
    public HardwareRevisionPacket(String inRevision) {
        super(38);
        revision = inRevision;
    }

    public String getRevision() {
        return revision;
    }

    @Override
    public String toString() {
        return "HardwareRevisionPacket [" + revision + "]";
    }

    public HardwareRevisionPacket(int revision) {
        this(String.valueOf(revision));
    }

    public HardwareRevisionPacket(Decoder decoder) {
        this(decoder.asString().trim());
    }

}
