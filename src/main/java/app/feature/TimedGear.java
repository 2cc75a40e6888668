package app.feature;

/**
 * Marker type for timestamped gear values.
 */
public interface TimedGear extends Telemetry.Timestamped {}
