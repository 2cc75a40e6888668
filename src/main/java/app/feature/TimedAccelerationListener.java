/*
 * Callback contract through which acceleration values reach their consumer.
 */
package app.feature;

public interface TimedAccelerationListener
{
  /**
   * Called with each new timestamped acceleration.
   */
  void onAcceleration(TimedAcceleration acceleration);
}
