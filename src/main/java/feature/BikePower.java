package feature;

import app.feature.Telemetry;

/**
 * Power measured on a bike.
 */
public interface BikePower {

    interface Data extends Telemetry.Timestamped {
        double getPower();
    }
}
