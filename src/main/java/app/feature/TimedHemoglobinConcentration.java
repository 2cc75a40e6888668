package app.feature;

/**
 * Timestamped sample handed to DataSinkListener.onSample.
 */
public interface TimedHemoglobinConcentration extends Telemetry.Timestamped {

}
