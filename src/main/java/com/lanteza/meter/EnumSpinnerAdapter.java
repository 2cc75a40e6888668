package com.lanteza.meter;

/**
 * Spinner range covers activity codes from the default type to the last type; None is the initial
 * selection.
 */
final class EnumSpinnerAdapter extends ZoneLabel {
	@Override
	int getMinIndex() {
		return ActivityNameKey.getDefaultType().getCode();
	}
	
	@Override
	int getDefaultIndex() {
		return ActivityNameKey.None.getCode();
	}
	
	@Override
	int getMaxIndex() {
		return ActivityNameKey.getLastType().getCode();
	}

	@Override
	String getLabelAt(int index) {
		return Activity2.getActivityName(ActivityNameKey.fromCode(index));
	}
}
