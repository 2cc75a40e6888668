package app.feature;

/**
 * Marker type for timestamped events; the time comes from Telemetry.Timestamped.getTimeMs.
 */
public interface TimedEvent extends Telemetry.Timestamped {}
