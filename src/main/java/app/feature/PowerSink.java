/*
 * Single-method callback that is handed a PedalPowerBalance value through onPower.
 */
package app.feature;

public interface PowerSink {
    void onPower(PedalPowerBalance pedalPowerBalance);
}
