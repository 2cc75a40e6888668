package app.fitness.machine;

import app.feature.Telemetry;

/**
 * Timestamped listener for machine status updates.
 */
public interface TimedMachineType extends Telemetry.Timestamped {
}
