package app.feature;

/**
 * Timestamped state, also used as the gear event type.
 */
public interface SpeedState extends Telemetry.Timestamped {

}
