package app.feature;

public interface GearListener
{
  /**
   * Called with each new timestamped gear.
   */
  void onGear(TimedDeadSpotAngles gear);
}
