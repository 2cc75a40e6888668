/*
 * Timestamped sample of angle, force and torque, each a double.
 */
package app.feature;

public interface TimedForceSample extends Telemetry.Timestamped
{
  double getAngle();
  double getForce();
  double getTorque();
}
