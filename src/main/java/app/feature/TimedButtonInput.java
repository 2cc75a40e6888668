package app.feature;

/**
 * Marker type for timestamped button inputs.
 */
public interface TimedButtonInput extends Telemetry.Timestamped
{;
}
