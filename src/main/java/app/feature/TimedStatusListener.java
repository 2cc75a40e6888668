package app.feature;

public interface TimedStatusListener
{
  /**
   * Called with each new timestamped status.
   */
  void onTimedStatus(TimedTorqueEffectiveness status);
}
