/*
 * Callback contract through which dead spot angle pairs reach their consumer.
 */
package app.feature;

public interface TimedDeadSpotAnglesListener
{
  /**
   * Called with each new timestamped pair of dead spot angles.
   */
  void onDeadSpotAngles(TimedDeadSpotAngles angles);
}
