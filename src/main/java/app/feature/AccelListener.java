package app.feature;

public interface AccelListener 
{
  /**
   * Called with each new timestamped running distance.
   */
  void onRunDistanceData(TimedRunDistance distance);
}
