/*
 * Marker for a time value with a millisecond time.
 */
package app.feature;

public interface TimedTime extends Telemetry.Timestamped{;}
