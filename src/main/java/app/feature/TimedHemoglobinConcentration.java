package app.feature;

/**
 * Timestamped sample handed to HemoglobinConcentrationListener.onSample.
 */
public interface TimedHemoglobinConcentration extends Telemetry.Timestamped {

}
