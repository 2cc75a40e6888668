package app.feature;

/**
 * Marker type for timestamped heading values.
 */
public interface TimedHeading extends Telemetry.Timestamped {}
