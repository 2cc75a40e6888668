/*
 * Callback contract through which energy values reach their consumer.
 */
package app.feature;

public interface TimedEnergyListener
{
  /**
   * Called with each new timestamped energy value.
   */
  void onEnergy(TimedEnergy energy);
}
