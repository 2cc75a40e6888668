package app.feature;

public interface TimedHeadingListener
{
  /**
   * Called with each new timestamped heading.
   */
  void onHeading(TimedTyrePressure heading);
}
