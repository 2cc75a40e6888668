/*
 * Wraps a pressure value given by the caller as a packet that also serves as a TimedTyrePressure.
 */
package tyre;

import com.ralrevio.connector.packets.Packet;

import app.feature.TimedTyrePressure;

/**
 * Tyre pressure reading in millibar. A negative pressure marks an invalid reading.
 */
public class TyrePressurePacket extends Packet implements TimedTyrePressure {

    private final int pressure;

    public TyrePressurePacket(int pressure) {
        super(0x110);
        // Stored as given, negative values included; no check is made here.
        this.pressure = pressure;
    }

    public int getPressure() {
        return pressure;
    }

    @Override
    public String toString() {
        return "TyrePressurePacket [" + pressure + "]";
    }
}
