/*
 * Callback contract through which running distance values reach their consumer.
 */
package app.feature;

public interface RunDistanceListener 
{
  /**
   * Called with each new timestamped running distance.
   */
  void onRunDistanceData(TimedRunDistance distance);
}
