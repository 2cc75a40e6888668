/*
 * Telemetry source of timestamped integer speed values, read through getLatest.
 */
package app.feature;

public interface SpeedSample extends Telemetry
{
  interface SpeedValue extends Timestamped
  {
    int getValue();
  }
  interface SpeedListener
  {
    void onSpeed(SpeedValue value);
  }
  SpeedValue getLatest();
}
