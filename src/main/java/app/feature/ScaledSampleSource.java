/*
 * Pushes timestamped samples, each with a scale and an angular-speed unit, to listeners added and
 * removed with addListener2 and removeListener2. DEFAULT_THRESHOLD is three seconds.
 */
package app.feature;

import units.AngularSpeed;
import units.TimePeriod;

public interface ScaledSampleSource
{
  interface ScaledSample extends Telemetry.Timestamped
  {
    double getScale();
    AngularSpeed getUnit();
  }

  interface ScaledSampleListener
  {
    void onSample(ScaledSample data);
  }

  void addListener2(ScaledSampleListener listener);

  void removeListener2(ScaledSampleListener listener);

  static final TimePeriod DEFAULT_THRESHOLD = TimePeriod.fromSeconds(3.0);
}
