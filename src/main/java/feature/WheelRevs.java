package feature;

import app.feature.Telemetry;
import units.AngularSpeed;

/**
 * Cumulative wheel revolutions and the wheel speed.
 */
public interface WheelRevs {

    interface Data extends Telemetry.Timestamped {
        AngularSpeed getWheelSpeed();

        double getWheelRevs();
    }
}
