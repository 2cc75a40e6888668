package app.feature;

/**
 * Marker type for timestamped torque values.
 */
public interface TimedTorque extends Telemetry.Timestamped {}
