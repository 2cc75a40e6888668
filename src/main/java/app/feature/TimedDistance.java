/*
 * Marker for a distance value with a millisecond time.
 */
package app.feature;

public interface TimedDistance extends Telemetry.Timestamped {}
