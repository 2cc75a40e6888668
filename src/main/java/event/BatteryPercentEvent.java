/*
 * Carries a battery level as an int percent in a packet of type 41; the constructor stores the
 * value as given.
 */
package event;

import com.ralrevio.connector.packets.Packet;

/**
 * Battery level in percent, from 0 to 100.
 */
public class BatteryPercentEvent extends Packet {

    private final int percent;

    public BatteryPercentEvent(int percent) {
        super(41);
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    @Override
    public String toString() {
        return "BatteryPercentEvent [" + percent + "]";
    }
}
