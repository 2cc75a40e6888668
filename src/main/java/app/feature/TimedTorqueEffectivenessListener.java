/*
 * Callback contract through which torque effectiveness values reach their consumer.
 */
package app.feature;

public interface TimedTorqueEffectivenessListener
{
  /**
   * Called with each new timestamped torque effectiveness.
   */
  void onTorqueEffectiveness(TimedTorqueEffectiveness effectiveness);
}
