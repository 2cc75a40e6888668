/*
 * Feeds a ChoiceSelector with ActivityType4 codes: the range runs from the default type to the
 * last type, None is the default, and each label is the activity name.
 */
package com.lanteza.meter;

final class EnumSpinnerAdapter extends ChoiceSelector {
	@Override
	int getMinIndex() {
		return ActivityType4.getDefaultType().getCode();
	}
	
	@Override
	int getDefaultIndex() {
		return ActivityType4.None.getCode();
	}
	
	@Override
	int getMaxIndex() {
		return ActivityType4.getLastType().getCode();
	}

	@Override
	String getLabelAt(int index) {
		return Activity2.getActivityName(ActivityType4.fromCode(index));
	}
}
