package app.fitness.machine;

import app.feature.Telemetry;

/**
 * Timestamped listener for workout state changes.
 */
public interface TimedMachineState extends Telemetry.Timestamped {
}
