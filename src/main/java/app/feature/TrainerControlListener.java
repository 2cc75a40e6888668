/*
 * Trainer control callbacks: a mode's modified, forced and natural speeds, enable results, raw
 * data sources, connect results and resets.
 */
package app.feature;

import units.Speed;

public interface TrainerControlListener
{
    void onPowerSettings(int mode, Speed modified, Speed forced, Speed natural);
    void onEnabled(boolean success);
    void onResult(ConnectResult connectResult);
    void onEnabledBySource(boolean success, RawDataProvider dataProvider);
    void onSource(RawDataProvider dataProvider);
    void onReset();
}
