package app.fitness.machine;

import app.feature.Telemetry;

/**
 * Timestamped machine state, with the session command derived from it.
 */
public interface TimedMachineState extends Telemetry.Timestamped {
}
