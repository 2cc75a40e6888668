package feature;

import app.feature.Telemetry;

/**
 * A timestamped barometric pressure reading.
 */
public interface PressureData extends Telemetry.Timestamped {
}
