package app.feature;

/**
 * Marker type for timestamped acceleration values.
 */
public interface TimedAccel extends Telemetry.Timestamped {}
