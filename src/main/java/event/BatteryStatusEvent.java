/*
 * Carries a coarse battery level in a packet of type 206 and exposes it through the BatteryStatus2
 * interface of BatteryInfo.
 */
package event;

import com.ralrevio.connector.packets.Packet;

import app.feature.BatteryInfo;

/**
 * Battery level as a coarse level rather than a percent.
 */
public class BatteryStatusEvent extends Packet implements BatteryInfo.BatteryStatus2 {

    private final BatteryInfo.BatteryLevel level;

    public BatteryStatusEvent(BatteryInfo.BatteryLevel level) {
        super(206);
        this.level = level;
    }

    @Override
    public BatteryInfo.BatteryLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        // Shows the level in its own string form, or the text null when no level was given.
        return "BatteryStatusEvent [" + level + "]";
    }
}
