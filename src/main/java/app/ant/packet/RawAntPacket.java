/*
 * Packet with type 303 that is also a raw ANT event, holding the connection params and the data
 * array by reference.
 */
package app.ant.packet;

import com.ralrevio.connector.packets.Packet;

import app.ant.event.RawAntEvent;
import sensor.ant.AntConnectionParams;

public class RawAntPacket extends Packet implements RawAntEvent {
    private final AntConnectionParams rawPacket;
    private final byte[] data;

    public RawAntPacket(AntConnectionParams rawPacket, byte[] data) {
        super(303);
        this.rawPacket = rawPacket;
        this.data = data;
    }

    @Override
    public String toString() {
        // The text includes no field values, so a log shows neither params nor data.
        return "RawAntPacket []";
    }
}
