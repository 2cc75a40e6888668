package feature;

import app.feature.Telemetry;

/**
 * A timestamped cadence reading from a fitness machine.
 */
public interface GenericCadence extends Telemetry.Timestamped {
}
