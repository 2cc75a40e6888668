package app.feature;

/**
 * Timestamped firmware debug data.
 */
public interface TimedFirmwareDebugData extends Telemetry.Timestamped {

}
