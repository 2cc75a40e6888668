/*
 * Marker for a reading with a millisecond time, adding no members.
 */
package app.feature;

public interface TimedReading extends Telemetry.Timestamped {}
