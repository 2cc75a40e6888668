/*
 * Marker for a snapshot with a millisecond time, adding no members.
 */
package app.feature;

public interface TimedSnapshot extends Telemetry.Timestamped
{;
}
