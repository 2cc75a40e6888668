package char57358;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * A TICKR X motion analysis, cumulative notification: its bytes as received.
 */
public class Char57358Packet extends Packet {

    private final byte[] data;

    public Char57358Packet(Decoder decoder) {
        super(10);
        // Takes every byte left in the decoder, so nothing can be read after it. getData returns
        // this same array.
        data = decoder.readRemainingBytes();
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Char57358Packet " + Arrays.toString(data);
    }
}
