package app.feature;

/**
 * Receives timestamped events.
 */
public interface TimedTorqueListener
{
  void onTorque(TimedTorque torque);
}
