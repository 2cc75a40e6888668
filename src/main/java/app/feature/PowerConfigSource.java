/*
 * Telemetry source of timestamped power configs, each an angular-speed unit and a scale factor. A
 * config is pushed to listeners or read with getConfig. THRESHOLD is three seconds.
 */
package app.feature;

import units.AngularSpeed;
import units.TimePeriod;

public interface PowerConfigSource extends Telemetry
{
  interface PowerConfig extends Timestamped
  {
    AngularSpeed getUnit();
    double getFactor();
  }
  interface ConfigListener
  {
    void onConfig(PowerConfig config);
  }

  void addListener(ConfigListener listener);
  void removeListener(ConfigListener listener);
  PowerConfig getConfig();

  static final TimePeriod THRESHOLD = TimePeriod.fromSeconds(3.0);
}
