package app.feature;

public interface TimedPowerListener
{
  /**
   * Called with each new timestamped hemoglobin saturation value.
   */
  void onSaturatedHemoglobinData(TimedHemoglobinSaturation saturation);
}
