package com.lanteza.meter;

/**
 * A stop-detection setting that is on by default when the feature gate allows it, and counts as
 * experimental only while an active activity has stop detection enabled.
 */
final class StopDetectionSetting extends SensorBase {

    @Override
    boolean isEnabledByDefault() {
        return FeatureGate.isAvailable(Feature.StopDetection);
    }

    @Override
    boolean isExperimental() {
        boolean result = false;

        Activity2 activity = RunModel.getActiveActivity();
        // With no active activity the result stays false.
        if (activity != null) {
            result = activity.isStopDetectionEnabled();
        }

        return result;
    }

    @Override
    String getDescription() {
        return AppUtils.localize("SettingsStopDetection");
    }

    @Override
    String getName() {
        return "status_icon_stop_detection";
    }
}
