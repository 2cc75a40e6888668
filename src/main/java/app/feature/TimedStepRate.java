package app.feature;

/**
 * Timestamped running step rate.
 */
public interface TimedStepRate extends Telemetry.Timestamped {

}
