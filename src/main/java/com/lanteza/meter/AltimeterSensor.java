/*
 * Describes the altimeter sensor type: it is enabled by default when its feature gate is on,
 * experimental whenever a device-level lookup returns non-null, and supplies a localized
 * description and icon name.
 */
package com.lanteza.meter;

final class AltimeterSensor extends SensorBase {

    @Override
    boolean isEnabledByDefault() {
        return FeatureGate.isEnabled(Feature.Rflkt);
    }

    @Override
    boolean isExperimental() {
        return WahooDevice.getUnavailableDoubleA() != null;
    }

    @Override
    String getDescription() {
        return AppUtils.localize("SensorsAltimeterType");
    }

    @Override
    String getName() {
        return "status_icon_altimeter";
    }
}
