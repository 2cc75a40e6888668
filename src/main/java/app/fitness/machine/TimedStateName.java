package app.fitness.machine;

import app.feature.Telemetry;

/**
 * Timestamped state name of a fitness machine.
 */
public interface TimedStateName extends Telemetry.Timestamped {
}
