package app.feature;

/**
 * Marker type for timestamped heart rate values.
 */
public interface TimedHeartRate extends Telemetry.Timestamped {}
