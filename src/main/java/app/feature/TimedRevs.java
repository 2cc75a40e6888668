package app.feature;

/**
 * Marker type for timestamped revolution values.
 */
public interface TimedRevs extends Telemetry.Timestamped {}
