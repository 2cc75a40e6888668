/*
 * Carries one cadence reading in revolutions per minute as packet type 40, fixed at construction
 * and read through getRpm.
 */
package packets;

import com.ralrevio.connector.packets.Packet;

/**
 * A cadence reading in revolutions per minute.
 */
public class CadencePacket extends Packet {

    private final int rpm;

    public CadencePacket(int rpm) {
        super(40);
        this.rpm = rpm;
    }

    public int getRpm() {
        return rpm;
    }

    @Override
    public String toString() {
        return "CadencePacket [" + rpm + "]";
    }
}
