package app.feature;

public interface BrakeListener
{
  /**
   * Called with each new timestamped brake value.
   */
  void onBrake(TimedEnergy brake);
}
