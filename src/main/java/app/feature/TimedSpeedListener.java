package app.feature;

public interface TimedSpeedListener
{
  /**
   * Called with each new timestamped revolution value.
   */
  void onSpeed(TimedSpeed speed);
}
