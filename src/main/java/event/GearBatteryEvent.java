/*
 * Holds a battery percentage given by the caller; nothing is decoded here and the value is not
 * range-checked.
 */
package event;

import com.ralrevio.connector.packets.Packet;

/**
 * Battery level of a gear shifting system: the battery charge in percent.
 */
public class GearBatteryEvent extends Packet {

    private final int percent;

    public GearBatteryEvent(int percent) {
        super(207);
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    @Override
    public String toString() {
        return "GearBatteryEvent [" + percent + "%]";
    }
}
