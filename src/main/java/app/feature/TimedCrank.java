package app.feature;

/**
 * Marker type for timestamped crank values.
 */
public interface TimedCrank extends Telemetry.Timestamped {}
