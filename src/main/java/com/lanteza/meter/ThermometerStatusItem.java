/*
 * Describes a thermometer status sensor that is on by default when the Rflkt feature is enabled
 * and is experimental when getUnavailableDoubleB returns non-null.
 */
package com.lanteza.meter;

final class ThermometerStatusItem extends SensorBase {
	@Override
	boolean isEnabledByDefault() {
		return FeatureGate.isEnabled(Feature.Rflkt);
	}

	@Override
	boolean isExperimental() {
		return WahooDevice.getUnavailableDoubleB() != null;
	}

	@Override
	String getDescription() {
		return AppUtils.localize("SensorsThermometerType");
	}

	@Override
	String getName() {
		return "status_icon_thermometer";
	}
}
