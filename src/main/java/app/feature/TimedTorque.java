package app.feature;

/**
 * Marker type for timestamped torque values; the time comes from Telemetry.Timestamped.getTimeMs.
 */
public interface TimedTorque extends Telemetry.Timestamped {}
