package app.feature;

/**
 * Marker type for timestamped hemoglobin saturation values.
 */
public interface TimedHemoglobinSaturation extends Telemetry.Timestamped {}
