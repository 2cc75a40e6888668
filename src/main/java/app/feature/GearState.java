package app.feature;

/**
 * Timestamped gear state.
 */
public interface GearState extends Telemetry.Timestamped {

}
