package app.fitness.machine;

import app.feature.Telemetry;

/**
 * Timestamped program name of a fitness machine.
 */
public interface TimedProgramName extends Telemetry.Timestamped {
}
