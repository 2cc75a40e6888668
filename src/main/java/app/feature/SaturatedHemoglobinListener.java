/*
 * Callback contract through which hemoglobin saturation values reach their consumer.
 */
package app.feature;

public interface SaturatedHemoglobinListener
{
  /**
   * Called with each new timestamped hemoglobin saturation value.
   */
  void onSaturatedHemoglobinData(TimedHemoglobinSaturation saturation);
}
