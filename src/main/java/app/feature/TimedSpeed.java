/*
 * Marker for a speed value with a millisecond time.
 */
package app.feature;

public interface TimedSpeed extends Telemetry.Timestamped {}
