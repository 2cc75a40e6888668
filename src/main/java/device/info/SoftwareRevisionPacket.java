/*
 * Packet, built with 46 passed to Packet, that holds a software revision string. The Decoder
 * constructor trims the decoded text; the outgoing one stores its argument as given. Each
 * constructor calls super itself.
 */
package device.info;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class SoftwareRevisionPacket extends Packet {

    private final String softwareRevision;

    public SoftwareRevisionPacket(Decoder decoder) {
        super(46);
        softwareRevision = decoder.asString().trim();
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    @Override
    public String toString() {
        return "SoftwareRevisionPacket [" + softwareRevision + "]";
    }

    /* Outgoing constructor */
    public SoftwareRevisionPacket(String softwareRevision) {
        super(46);
        this.softwareRevision = softwareRevision;
    }
    
}
