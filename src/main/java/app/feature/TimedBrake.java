package app.feature;

/**
 * Marker type for timestamped brake values.
 */
public interface TimedBrake extends Telemetry.Timestamped {}
