/*
 * Axis layer whose range comes straight from the frame bounds, with top as the minimum and bottom
 * as the maximum. Values map to positions unchanged, and labelled ticks are built at construction.
 */
package com.lanteza.meter;

final class DistanceGraph extends ShadedSeriesLayer {

	DistanceGraph(final Frame area, final int precision, final DistanceUnit2 graphUnits, final boolean highlightTicks) {
		super(area, precision, graphUnits, highlightTicks);
		buildLabelledTicks();
	}

	@Override
	double getMax() {
		return getBounds().getBottom();
	}

	@Override
	double getMin() {
		return getBounds().getTop();
	}

	@Override
	double toPosition(final double value) {
		return value;
	}
}
