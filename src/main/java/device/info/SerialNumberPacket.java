/*
 * Packet, built with 45 passed to Packet, that holds a serial number as text. A long becomes its
 * decimal string, so 1234 gives "1234", and decoded text is trimmed before storage.
 */
package device.info;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class SerialNumberPacket extends Packet {

    private final String serialNumber;

    /* Outgoing constructor */
    public SerialNumberPacket(String inSerialNumber) {
        super(45);
        serialNumber = inSerialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        return "SerialNumberPacket [" + serialNumber + "]";
    }

    public SerialNumberPacket(long serialNumber) {
        this(String.valueOf(serialNumber));
    }

    public SerialNumberPacket(Decoder decoder) {
        this(decoder.asString().trim());
    }

}
