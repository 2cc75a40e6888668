/*
 * Receives timed readings through a callback named for run step data.
 */
package app.feature;

public interface TimedReadingListener
{
  void onRunStepsData(TimedReading reading);
}
