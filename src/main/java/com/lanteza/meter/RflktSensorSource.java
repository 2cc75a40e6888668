/*
 * Sensor type whose default enabled state follows the Rflkt feature gate; it is never marked
 * experimental.
 */
package com.lanteza.meter;

final class RflktSensorSource extends SensorBase {
    @Override
    boolean isEnabledByDefault() {
        return FeatureGate.isEnabled(Feature.Rflkt);
    }

    @Override
    String getDescription() {
        return AppUtils.localize("SensorsDisplayRflktType");
    }

    @Override
    boolean isExperimental() {
        return false;
    }

    @Override
    String getName() {
        // Returns a fixed string that is not localized, unlike getDescription.
        return "status_icon_rflkt";
    }
}
