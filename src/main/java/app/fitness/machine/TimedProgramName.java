package app.fitness.machine;

import app.feature.Telemetry;

/**
 * Timestamped listener for workout data updates.
 */
public interface TimedProgramName extends Telemetry.Timestamped {
}
