/*
 * Describes a watch display sensor type whose default enablement follows its feature gate; it is
 * never experimental and supplies a localized description and icon name.
 */
package com.lanteza.meter;

final class CasioSensor extends SensorBase {

    @Override
    boolean isEnabledByDefault() {
        return FeatureGate.isEnabled(Feature.Casio);
    }

    @Override
    String getDescription() {
        return AppUtils.localize("SensorsDisplayCasioType");
    }

    @Override
    boolean isExperimental() {
        return false;
    }

    @Override
    String getName() {
        return "status_icon_casio_watch";
    }
}
