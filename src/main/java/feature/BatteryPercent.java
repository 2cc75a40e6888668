package feature;

import app.feature.Telemetry;

/**
 * A device that reports its battery charge in percent.
 */
public interface BatteryPercent extends Telemetry {

    interface Data extends Timestamped {
        int getPercent();
    }

    interface Listener {
        void onBatteryPercent(Data data);
    }

    /**
     * @return the latest reading, or null when none has arrived
     */
    Data getLatest();
}
