package app.feature;

public interface AccelListener 
{
  /**
   * Called with each new timestamped acceleration.
   */
  void onRunDistanceData(TimedAccel accel);
}
