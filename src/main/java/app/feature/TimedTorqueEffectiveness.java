package app.feature;

/**
 * Marker type for timestamped torque effectiveness values.
 */
public interface TimedTorqueEffectiveness extends Telemetry.Timestamped {}
