/*
 * Packet, built with 42 passed to Packet, that holds a manufacturer name. The name is either given
 * directly for sending or read from a Decoder as a string and trimmed of surrounding whitespace.
 */
package device.info;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ManufacturerNamePacket extends Packet {

    private final String manufacturerName;

    /* Outgoing constructor */
    public ManufacturerNamePacket(String inManufacturerName) {
        super(42);
        manufacturerName = inManufacturerName;
    }

    /* Incoming constructor */
    public ManufacturerNamePacket(Decoder decoder) {
        this(decoder.asString().trim());
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    @Override
    public String toString() {
        return "ManufacturerNamePacket [manufacturerName=" + manufacturerName + "]";
    }

}
