/*
 * Defines a sensor tab that is never experimental, has a localized description and a fixed name,
 * and is enabled by default only when its feature gate allows it.
 */
package com.lanteza.meter;

final class FacebookTab extends SensorBase
{

    @Override
    String getDescription() {
        return AppUtils.localize("TabFacebook");
    }

    @Override
    boolean isExperimental() {
        return false;
    }

    @Override
    String getName() {
        return "status_icon_facebook";
    }

    @Override
    boolean isEnabledByDefault() {
        return FeatureGate.isAvailable(Feature.Facebook);
    }
}
