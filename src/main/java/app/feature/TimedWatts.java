/*
 * Marker for a wattage value with a millisecond time.
 */
package app.feature;

public interface TimedWatts extends Telemetry.Timestamped {}
