/*
 * Callback contract through which speed values reach their consumer.
 */
package app.feature;

public interface TimedSpeedListener
{
  /**
   * Called with each new timestamped speed.
   */
  void onSpeed(TimedSpeed speed);
}
