package app.battery;

import app.collections.ReadOnlyMap;
import app.feature.BatteryInfo.BatteryLevel;
import app.feature.BatteryKey;
import event.BatteryStatusEvent;

/**
 * The battery levels and voltages of all batteries of a device seen so far; as a battery status
 * it reports the lowest of the levels.
 */
public class BatteryStatusUpdate extends BatteryStatusEvent {

    private final int numberOfBatteries;

    private final ReadOnlyMap<BatteryKey, BatteryLevel> levels;

    private final ReadOnlyMap<BatteryKey, Float> voltages;

    public BatteryStatusUpdate(int numberOfBatteries, ReadOnlyMap<BatteryKey, BatteryLevel> levels,
                               ReadOnlyMap<BatteryKey, Float> voltages) {
        // The event's single status is the lowest level of any battery.
        super(lowestOf(levels));
        this.numberOfBatteries = numberOfBatteries;
        this.levels = levels;
        this.voltages = voltages;
    }

    /**
     * Lowest means smallest ordinal, so BatteryLevel's order decides. An empty map gives UNKNOWN,
     * and no level ordered after UNKNOWN is ever returned.
     */
    private static BatteryLevel lowestOf(ReadOnlyMap<BatteryKey, BatteryLevel> levels) {
        BatteryLevel lowest = BatteryLevel.UNKNOWN;
        for (BatteryLevel level : levels.values()) {
            if (level.ordinal() < lowest.ordinal()) {
                lowest = level;
            }
        }
        return lowest;
    }

    @Override
    public String toString() {
        return "BatteryStatusUpdate [" + numberOfBatteries + " " + levels + " " + voltages + "]";
    }
}
