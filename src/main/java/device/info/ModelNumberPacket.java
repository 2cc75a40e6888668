/*
 * Packet, built with 43 passed to Packet, that holds a model number as text. An int argument
 * becomes its decimal string, and decoded text is trimmed. Both paths chain into the String
 * constructor.
 */
package device.info;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ModelNumberPacket extends Packet {

    private final String modelNumber;

    /* Outgoing constructor */
    public ModelNumberPacket(String inModelNumber) {
        super(43);
        modelNumber = inModelNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    @Override
    public String toString() {
        return "ModelNumberPacket [modelNumber=" + modelNumber + "]";
    }

    public ModelNumberPacket(int modelNumber) {
        this(String.valueOf(modelNumber));
    }

    /* Incoming constructor */
    public ModelNumberPacket(Decoder decoder) {
        this(decoder.asString().trim());
    }
    
}
