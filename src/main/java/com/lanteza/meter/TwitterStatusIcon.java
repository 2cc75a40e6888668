package com.lanteza.meter;

/// Status icon for Twitter
final class TwitterStatusIcon extends SensorBase {

    /// Does this status icon show by default without the user having to enable it
    @Override
    boolean isEnabledByDefault() {

        // Only show if Twitter is available
        return FeatureGate.isAvailable(Feature.Twitter);
    }

    /// Returns the display description for this type of sensor
    @Override
    String getDescription() {
        // The description is taken from the string resource key TabTwitter.
        return AppUtils.localize("TabTwitter");
    }

    /// Never true for this icon
    @Override
    boolean isExperimental() {
        // Always false, so getEnabledIcons never lists this icon.
        return false;
    }

    /// Returns the name of this icon
    @Override
    String getName() {
        return "status_icon_twitter";
    }
}
