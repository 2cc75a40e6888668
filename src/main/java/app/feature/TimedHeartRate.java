package app.feature;

/**
 * Marker type for timestamped gear selection values.
 */
public interface TimedHeartRate extends Telemetry.Timestamped {}
