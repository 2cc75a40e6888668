/*
 * Callback contract through which tyre pressure values reach their consumer.
 */
package app.feature;

public interface TimedTyrePressureListener
{
  /**
   * Called with each new timestamped tyre pressure.
   */
  void onTyrePressure(TimedTyrePressure pressure);
}
