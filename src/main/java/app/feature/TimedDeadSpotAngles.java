package app.feature;

/**
 * Marker type for timestamped dead spot angles.
 */
public interface TimedDeadSpotAngles extends Telemetry.Timestamped {}
