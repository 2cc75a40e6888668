/*
 * Status tab for the bike cadence sensor, enabled by default when the Sensors feature is available
 * and marked experimental when DeviceCapabilities.hasCycleCadence returns true.
 */
package com.lanteza.meter;

final class CadenceSensorTab extends SensorBase {
	CadenceSensorTab() {
		super();
	}

	@Override
	boolean isEnabledByDefault() {
		return FeatureGate.isAvailable(Feature.Sensors);
	}

	@Override
	String getName() {
		return "status_icon_crank_sensor";
	}

	@Override
	String getDescription() {
		return AppUtils.localize("SensorsBikeCadenceType");
	}

	@Override
	boolean isExperimental() {
		return DeviceCapabilities.hasCycleCadence();
	}
}
