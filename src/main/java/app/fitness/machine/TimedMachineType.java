package app.fitness.machine;

import app.feature.Telemetry;

/**
 * Timestamped machine type of a fitness machine.
 */
public interface TimedMachineType extends Telemetry.Timestamped {
}
