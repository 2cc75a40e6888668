/*
 * Marker for an energy value with a millisecond time.
 */
package app.feature;

public interface TimedEnergy extends Telemetry.Timestamped {}
