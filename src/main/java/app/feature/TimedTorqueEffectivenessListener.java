package app.feature;

public interface TimedTorqueEffectivenessListener
{
  /**
   * Called with each new timestamped status.
   */
  void onTorqueEffectiveness(TimedTorqueEffectiveness effectiveness);
}
