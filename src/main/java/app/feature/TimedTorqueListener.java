package app.feature;

public interface TimedTorqueListener
{
  /**
   * Called with each new timestamped torque.
   */
  void onTorque(TimedTorque torque);
}
