/*
 * Heart rate sensor status entry. It is enabled by default when the Sensors feature is available,
 * and flagged experimental only when the device reports a heart rate sensor ID that AppUtils
 * accepts as capable.
 */
package com.lanteza.meter;

final class HeartRateSensorStatus extends SensorBase
{
    // ============================================================================

    @Override
    boolean isEnabledByDefault()
    {
        return FeatureGate.isAvailable(Feature.Sensors);
    }

    @Override
    boolean isExperimental()
    {
        boolean result;
        Integer devCaps = DeviceCapabilities.getHeartRateSensorId();

        // A null sensor ID gives false.
        result = (devCaps != null) ? AppUtils.isHeartRateCapable(devCaps) : false;
        return result;
    }

    @Override
    String getDescription()
    {
        return AppUtils.localize("SensorsHeartRateType");
    }

    @Override
    String getName()
    {
        return "status_icon_heart_rate_sensor";
    }

    // ============================================================================

}
