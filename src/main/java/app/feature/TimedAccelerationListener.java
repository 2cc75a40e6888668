package app.feature;

public interface TimedAccelerationListener
{
  /**
   * Called with each new timestamped speed.
   */
  void onAcceleration(TimedAcceleration acceleration);
}
