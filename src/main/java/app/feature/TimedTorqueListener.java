package app.feature;

public interface TimedTorqueListener
{
  /**
   * Called with each new timestamped torque.
   */
  void onTorque(TimedGrade torque);
}
