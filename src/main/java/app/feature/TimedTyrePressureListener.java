package app.feature;

public interface TimedTyrePressureListener
{
  /**
   * Called with each new timestamped heading.
   */
  void onTyrePressure(TimedTyrePressure pressure);
}
