/*
 * Steps sensor entry: enabled by default when the pedometer feature is available, and reported as
 * experimental when the active activity has steps use turned on.
 */
package com.lanteza.meter;

final class StepsStatusSource extends SensorBase {
	@Override
	boolean isEnabledByDefault() {
		return FeatureGate.isAvailable(Feature.Pedometer);
	}

	@Override
	boolean isExperimental() {
		Activity2 activity = RunModel.getActiveActivity();
		return activity != null && activity.isUseStepsEnabled();
	}

	@Override
	String getDescription() {
		return AppUtils.localize("SettingsUseSteps");
	}

	@Override
	String getName() {
		return "status_icon_steps";
	}
}
