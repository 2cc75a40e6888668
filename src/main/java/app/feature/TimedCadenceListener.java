package app.feature;

public interface TimedCadenceListener
{
  /**
   * Called with each new timestamped cadence.
   */
  void onCadence(TimedButtonInput cadence);
}
