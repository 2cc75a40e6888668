package app.fitness.machine;

import app.feature.Telemetry;

/**
 * Timestamped listener for device events.
 */
public interface DeviceListener extends Telemetry.Timestamped {
}
