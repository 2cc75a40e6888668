package app.feature;

/**
 * Receives timestamped events.
 */
public interface TimedEventListener
{
  void onEvent(TimedEvent event);
}
