/*
 * Telemetry source that pushes timestamped cadence samples to listeners added and removed through
 * addListener and removeListener.
 */
package app.feature;

public interface CadenceProvider extends Telemetry
{
  interface CadenceListener
  {
    void onCadence(CadenceSample data);
  }

  interface CadenceSample extends Timestamped
  {
    int getCadence();
  }

  void addListener(CadenceListener listener);

  void removeListener(CadenceListener listener);
}
