/*
 * Strava tab settings: enabled by default when the feature gate allows it, experimental while
 * StravaLink reports a connection, with a localized description and fixed name.
 */
package com.lanteza.meter;

final class StravaTab extends SensorBase {
    @Override
    boolean isEnabledByDefault() {
        return FeatureGate.isAvailable(Feature.Strava);
    }

    @Override
    boolean isExperimental() {
        return StravaLink.isConnected();
    }

    @Override
    String getDescription() {
        return AppUtils.localize("TabStrava");
    }

    @Override
    String getName() {
        return "status_icon_strava";
    }
}
