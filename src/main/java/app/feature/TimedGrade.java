package app.feature;

/**
 * Marker type for timestamped grade values.
 */
public interface TimedGrade extends Telemetry.Timestamped {}
