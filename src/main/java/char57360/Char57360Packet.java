/*
 * Holds a motion analysis measurement notification as the bytes left in the decoder, unparsed,
 * passing 11 to the Packet constructor and leaving decoding to whoever reads getData.
 */
package char57360;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * A motion analysis measurement notification: its bytes as received.
 */
public class Char57360Packet extends Packet {

    private final byte[] data;

    public Char57360Packet(Decoder decoder) {
        super(11);
        data = decoder.readRemainingBytes();
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Char57360Packet " + Arrays.toString(data);
    }
}
