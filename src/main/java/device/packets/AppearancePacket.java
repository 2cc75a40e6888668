/*
 * Packet holding one unsigned 16-bit appearance value (0 to 65535) read from the decoder; it
 * passes 0 to the Packet constructor.
 */
package device.packets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class AppearancePacket extends Packet {

    private final int appearance;

    public AppearancePacket(Decoder decoder) {
        super(0);
        appearance = decoder.readUnsignedShort();
    }

    @Override
    public String toString() {
        return "AppearancePacket [" + appearance + "]";
    }

}
