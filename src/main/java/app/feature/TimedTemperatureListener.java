/*
 * Receives timestamped temperature values through a single onTemperature callback.
 */
package app.feature;

public interface TimedTemperatureListener
{
  void onTemperature(TimedTemperature timedTemperature);
}
