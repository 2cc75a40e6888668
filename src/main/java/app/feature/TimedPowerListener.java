package app.feature;

public interface TimedPowerListener
{
  /**
   * Called with each new timestamped crank value.
   */
  void onPower(TimedPower power);
}
