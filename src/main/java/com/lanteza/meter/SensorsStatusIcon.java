package com.lanteza.meter;

/// Status icon for the bike speed sensor
final class SensorsStatusIcon extends SensorBase {

    /// Does this status icon show by default without the user having to enable it
    @Override
    boolean isEnabledByDefault() {

        // Only show if sensors are enabled for this device
        return FeatureGate.isAvailable(Feature.Sensors);
    }

    /// Returns true while a device is present
    @Override
    boolean isExperimental() {
        // Here this reflects whether a device is present, and getEnabledIcons lists an icon only
        // when this is true.
        return DeviceCapabilities.getSpeedSource() != null;
    }

    /// Returns the display description for this type of sensor
    @Override
    String getDescription() {
        // The description is looked up by resource key, so it follows the app language.
        return AppUtils.localize("SensorsBikeSpeedType");
    }

    /// Returns the name of this icon
    @Override
    String getName() {
        return "status_icon_speed_sensor";
    }
}
