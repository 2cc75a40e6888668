/*
 * Choice list over heart-rate zones. The range runs from the fat-burning zone's value to the
 * very-light zone's value, the default is None, and labels come from Zone2.zoneName.
 */
package com.lanteza.meter;

final class UnitChoices2 extends ChoiceSelector {
	@Override
	int getMinIndex() { return HeartRateZone.getFatBurningZone().getValue(); }
	@Override
	int getDefaultIndex() { return HeartRateZone.None.getValue(); }
	@Override
	int getMaxIndex() { return HeartRateZone.getVeryLightZone().getValue(); }
	@Override
	String getLabelAt(int index) { return Zone2.zoneName(HeartRateZone.fromValue(index)); }
}
