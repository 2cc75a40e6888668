package app.feature;

/**
 * Implementations receive one call for each new power measurement.
 */
public interface ExtremeMagnitudesListener
{
  /**
   * Called with the extreme angle, force and torque magnitudes of each new power measurement.
   */
  void onExtremeMagnitudes(TimedWatts data);
}
