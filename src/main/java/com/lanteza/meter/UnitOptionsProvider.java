package com.lanteza.meter;

/**
 * The picker index range comes from the IntervalNameKey codes; each index maps to that key's
 * interval name.
 */
final class UnitOptionsProvider extends ChoiceSelector {
	UnitOptionsProvider() {
	}

	@Override
	int getMinIndex() {
		return IntervalNameKey.getDefaultType().getCode();
	}

	@Override
	int getDefaultIndex() {
		return IntervalNameKey.None.getCode();
	}

	@Override
	int getMaxIndex() {
		return IntervalNameKey.getLastType().getCode();
	}

	@Override
	String getLabelAt(int index) {
		return Interval.intervalName(IntervalNameKey.fromCode(index));
	}
}
