/*
 * Setting for distance from steps. It is on by default when the Pedometer feature is available. It
 * reports experimental only while an active activity has step distance enabled, and false when no
 * activity is active.
 */
package com.lanteza.meter;

final class PedometerSettingItem extends SensorBase {
	@Override
	boolean isEnabledByDefault() { return FeatureGate.isAvailable(Feature.Pedometer); }
	@Override
	boolean isExperimental() {
		Activity2 activity = RunModel.getActiveActivity();
		return activity != null && activity.isUseStepDistanceEnabled();
	}
	@Override
	String getDescription() { return AppUtils.localize("SettingsUseStepDistance"); }
	@Override
	String getName() { return new String(new char[]{ 's','t','a','t','u','s','_','i','c','o','n','_','d','i','s','t','a','n','c','e','_','f','r','o','m','_','s','t','e','p','s' }); }
}
