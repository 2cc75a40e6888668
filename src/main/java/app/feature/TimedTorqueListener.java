package app.feature;

/**
 * Receives timestamped torque values.
 */
public interface TimedTorqueListener
{
  void onTorque(TimedTorque torque);
}
