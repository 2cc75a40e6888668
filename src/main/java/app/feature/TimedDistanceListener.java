/*
 * Receives timestamped distance values through a single onDistance callback.
 */
package app.feature;

public interface TimedDistanceListener
{
  void onDistance(TimedDistance distance);
}
