package app.feature;

public interface TimedDeadSpotAnglesListener
{
  /**
   * Called with each new timestamped gear.
   */
  void onDeadSpotAngles(TimedDeadSpotAngles angles);
}
