/*
 * Receives timestamped power values through a single onPower callback.
 */
package app.feature;

public interface TimedPowerListener
{
  void onPower(TimedPower power);
}
