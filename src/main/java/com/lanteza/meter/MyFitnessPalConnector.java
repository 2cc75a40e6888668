/*
 * Sensor entry for an upload link. It is on by default when its feature is available, marked
 * experimental while uploads are possible, and named by an icon key.
 */
package com.lanteza.meter;

final class MyFitnessPalConnector extends SensorBase {

    @Override
    boolean isEnabledByDefault() {
        return FeatureGate.isAvailable(Feature.MyFitnessPal);
    }

    @Override
    boolean isExperimental() {
        return MyFitnessPalLink.canUpload();
    }

    @Override
    String getDescription() {
        return AppUtils.localize("TabMyFitnessPal");
    }

    @Override
    String getName() {
        return "status_icon_my_fitness_pal";
    }
}
