/*
 * Marker for timestamped acceleration values; it adds nothing to Telemetry.Timestamped.
 */
package app.feature;

public interface TimedAcceleration extends Telemetry.Timestamped {}
