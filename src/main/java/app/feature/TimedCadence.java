package app.feature;

/**
 * Marker type for timestamped cadence values.
 */
public interface TimedCadence extends Telemetry.Timestamped
{;
}
