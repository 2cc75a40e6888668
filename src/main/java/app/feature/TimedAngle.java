/*
 * Marker for an angle value with a millisecond time.
 */
package app.feature;

public interface TimedAngle extends Telemetry.Timestamped {}
