package com.lanteza.meter;

/**
 * The picker index range comes from the WorkoutStepType codes; each index maps to that key's
 * interval name.
 */
final class UnitOptionsProvider extends ChoiceSelector {
	UnitOptionsProvider() {
	}

	@Override
	int getMinIndex() {
		return WorkoutStepType.getDefaultType().getCode();
	}

	@Override
	int getDefaultIndex() {
		return WorkoutStepType.None.getCode();
	}

	@Override
	int getMaxIndex() {
		return WorkoutStepType.getLastType().getCode();
	}

	@Override
	String getLabelAt(int index) {
		return ActivityInterval.intervalName(WorkoutStepType.fromCode(index));
	}

	int getItems() {
		return getIndex();
	}

	String getSize() {
		return getText();
	}

	/**
	 * Takes over another provider's index and free text.
	 */
	void copyFrom(int index, String text) {
		setSelection(index, text);
	}

	/**
	 * The interval's name; empty when neither a choice nor free text is set.
	 */
	String getName() {
		String label = getLabel();
		return label != null ? label : "";
	}

	void setValue(String label) {
		selectByLabel(label);
	}
}
