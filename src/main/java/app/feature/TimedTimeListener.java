/*
 * Receives timestamped time values through a single onTime callback.
 */
package app.feature;

public interface TimedTimeListener
{
  void onTime(TimedTime time);
}
