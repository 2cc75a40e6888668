/*
 * Abstract base for control-point packets; its constructor passes 0 to the Packet superclass
 * constructor.
 */
package controlpoint;

import app.logging.TagLogger;
import com.ralrevio.connector.packets.Packet;

public abstract class CccpPacket extends Packet {

    private static final TagLogger LOGGER = new TagLogger("GCCCP_Packet");

    protected CccpPacket() {
        super(0);
    }
}
