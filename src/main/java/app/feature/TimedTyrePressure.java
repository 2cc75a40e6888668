package app.feature;

/**
 * Marker type for timestamped tyre pressure values.
 */
public interface TimedTyrePressure extends Telemetry.Timestamped {}
