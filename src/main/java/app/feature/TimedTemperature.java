/*
 * Marker for a temperature value with a millisecond time.
 */
package app.feature;

public interface TimedTemperature extends Telemetry.Timestamped {}
