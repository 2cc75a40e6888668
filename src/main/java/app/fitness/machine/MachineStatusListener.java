package app.fitness.machine;

import app.feature.Telemetry;

/**
 * Timestamped listener for machine status updates.
 */
public interface MachineStatusListener extends Telemetry.Timestamped {
}
