package app.feature;

/**
 * Marker type for timestamped GPS fixes.
 */
public interface TimedGpsFix extends Telemetry.Timestamped {}
