package app.feature;

public interface TimedCrankListener
{
  /**
   * Called with each new timestamped crank value.
   */
  void onCrank(TimedPower crank);
}
