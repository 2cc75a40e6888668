package feature;

import app.feature.Telemetry;

/**
 * A timestamped motion reading of a running sensor.
 */
public interface XMotion extends Telemetry.Timestamped {
}
