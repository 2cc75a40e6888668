package char57347;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * A response from a scale's control point: its bytes as received.
 */
public class Char57347Packet extends Packet {

    private final byte[] data;

    public Char57347Packet(Decoder decoder) {
        super(9);
        // Takes every byte left in the decoder, so nothing can be read after it. getData returns
        // this same array.
        data = decoder.readRemainingBytes();
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Char57347Packet " + Arrays.toString(data);
    }
}
