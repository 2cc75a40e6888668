package app.feature;

/**
 * Marker type for timestamped running distance values.
 */
public interface TimedRunDistance extends Telemetry.Timestamped {}
