/*
 * Base class for sensor packets and the entry point for decoding them. create reads a one-byte
 * opcode and hands the rest of the decoder to the matching packet decoder. Each subclass passes
 * its own packet type number up to Packet.
 */
package sensor.packets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.logging.Logger;

/**
 * Base class of the sensor packets.
 */
public abstract class SensorPacket extends Packet {

    protected SensorPacket(int type) {
        super(type);
    }

    /**
     * Creates an instance of a Packet.
     */
    public static SensorPacket create(Decoder decoder) {
        // Opcodes 2 and 7 decode parts with isRsp false, and opcodes 3 and 8 with isRsp true.
        // Opcode 6 and any value outside 0 to 8 return null with a log entry, as do failures
        // inside each decoder.
        final int opCode = decoder.readUnsignedByte();

        switch (opCode) {
            case 0: // start discovery
                return StartDiscoveryPacket.decode(decoder);

            case 1: // stop discovery
                return StopDiscoveryPacket.decode(decoder);

            case 2: // sensor status part
                return SensorStatusPacket.decodePart(decoder, false);
            case 3:
                return SensorStatusPacket.decodePart(decoder, true);

            case 4: // pair sensor
                return PairSensorPacket.decode(decoder);

            case 5: // sensor manager status
                return SensorManagerStatusPacket.decode(decoder);

            case 6:
                Logger.log("BSensorPacket", "create UNKNOWN_OP_CODE received");
                return null;

            case 7: // angi status list part
                return AngiStatusListPacket.decode(decoder, false);
            case 8:
                return AngiStatusListPacket.decode(decoder, true);
        }

        Logger.logValues("BSensorPacket", "create unrecognized opcode", opCode);
        return null;
    }
}
