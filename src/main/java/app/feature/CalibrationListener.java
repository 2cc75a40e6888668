/*
 * Receives calibration settings, typed integer and power values, and enable changes; the boxed
 * arguments may carry null.
 */
package app.feature;

public interface CalibrationListener
{
    void onSettings(int state, Integer level, Integer brakeType, Integer brakePower, Integer activity, Integer offset, Integer curve);
    void onValue(int type, Integer value);
    void onPowerValue(int type, Double value);
    void onEnabled(boolean enabled);
}
