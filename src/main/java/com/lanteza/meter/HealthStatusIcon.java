/*
 * Describes the health status icon setting: on by default when the Health feature is enabled,
 * experimental only in a debug build that is both trial and premium, and keyed by a fixed name.
 */
package com.lanteza.meter;

final class HealthStatusIcon extends SensorBase {

    @Override
    boolean isEnabledByDefault() {
        return FeatureGate.isEnabled(Feature.Health);
    }

    @Override
    boolean isExperimental() {
        return (FeatureFlags.isDebugBuild() && FeatureFlags.isTrial() && FeatureFlags.isPremium());
    }

    @Override
    String getDescription() {
        return AppUtils.localize("SettingsHealth");
    }

    @Override
    String getName() {
        return "status_icon_health";
    }

}
