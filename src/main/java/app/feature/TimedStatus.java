package app.feature;

/**
 * Marker type for timestamped status values.
 */
public interface TimedStatus extends Telemetry.Timestamped {}
