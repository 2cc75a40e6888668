/*
 * Status icon entry for the bike power sensor. It is enabled by default when the Sensors feature
 * is available, and isExperimental returns true whenever DeviceCapabilities reports a power
 * sensor.
 */
package com.lanteza.meter;

final class PowerSensorStatusIcon extends SensorBase
{
    @Override
    boolean isEnabledByDefault()
    {
        return FeatureGate.isAvailable(Feature.Sensors);
    }

    @Override
    boolean isExperimental()
    {
        return DeviceCapabilities.getPowerSensor() != null;
    }

    @Override
    String getDescription()
    {
        return AppUtils.localize("SensorsBikePowerType");
    }

    @Override
    String getName()
    {
        return "status_icon_power_sensor";
    }
}
