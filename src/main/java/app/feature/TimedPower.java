/*
 * Marker for a power value with a millisecond time.
 */
package app.feature;

public interface TimedPower extends Telemetry.Timestamped {}
