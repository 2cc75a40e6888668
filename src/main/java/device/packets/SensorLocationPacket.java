/*
 * Packet carrying a single unsigned byte location code (0 to 255) and passing 179 to the Packet
 * constructor. decode reads that one byte; if the decoder throws, it logs the error and returns
 * null, so callers must check for null.
 */
package device.packets;

import app.logging.Logger;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class SensorLocationPacket  extends Packet {

    private final int location;

    public SensorLocationPacket(int location) {
        super(179);
        this.location = location;
    }

    public static SensorLocationPacket decode(Decoder decoder) {
        try {
            final int location = decoder.readUnsignedByte();
            return new SensorLocationPacket(location);
        } catch (Exception e) {
            Logger.error("SensorLocationPacket", "decode Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "SensorLocationPacket [" + location + "]";
    }
}
