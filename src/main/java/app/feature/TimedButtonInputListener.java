package app.feature;

public interface TimedButtonInputListener
{
  /**
   * Called with each new timestamped cadence.
   */
  void onButtonInput(TimedButtonInput buttonInput);
}
