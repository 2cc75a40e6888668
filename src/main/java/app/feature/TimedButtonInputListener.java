/*
 * Callback contract through which button inputs reach their consumer.
 */
package app.feature;

public interface TimedButtonInputListener
{
  /**
   * Called with each new timestamped button input.
   */
  void onButtonInput(TimedButtonInput buttonInput);
}
