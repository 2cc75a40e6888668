/*
 * Parses event messages after the kind byte: it reads an event code and builds the matching event
 * packet.
 */
package app.bike.control;

import com.ralrevio.common.codecs.Decoder;

import app.logging.Logger;

public abstract class BikeEventPacket extends BikeControlPacket {

    private final int eventType;


    protected BikeEventPacket(int type, int eventType) {
        super(type);
        this.eventType = eventType;
    }

    public static BikeEventPacket parseEvent(Decoder decoder) {
        int eventCode = decoder.readUnsignedByte();

        // Only event code 2 is handled; any other code is logged as an error and yields null, so
        // callers must handle null.
        switch (eventCode) {
            case 2:
                return new HealthDataEventPacket(eventCode, decoder);
            default:
                Logger.error("BCPE_Packet", "create invalid eventCode", eventCode);
                return null;
        }
    }
}
