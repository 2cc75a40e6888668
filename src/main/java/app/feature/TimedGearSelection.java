package app.feature;

/**
 * Marker type for timestamped gear selection values.
 */
public interface TimedGearSelection extends Telemetry.Timestamped {}
