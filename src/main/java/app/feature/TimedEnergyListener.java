package app.feature;

public interface TimedEnergyListener
{
  /**
   * Called with each new timestamped brake value.
   */
  void onEnergy(TimedEnergy energy);
}
