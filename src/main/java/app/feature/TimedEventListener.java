package app.feature;

/**
 * Receives timestamped events.
 */
public interface TimedEventListener
{
  void onTimedEvent(TimedTorque event);
}
