/*
 * Hears when speed or power control modes are toggled, each with a distance.
 */
package app.feature;

import units.Distance;

public interface ControlModeListener
{
    void onSpeedMode(boolean enabled, Distance distance);
    void onEnabled(boolean enabled);
    void onPowerMode(boolean enabled, Distance distance);
}
