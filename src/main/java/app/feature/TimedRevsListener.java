package app.feature;

public interface TimedRevsListener
{
  /**
   * Called with each new timestamped revolution value.
   */
  void onRevs(TimedSpeed revs);
}
