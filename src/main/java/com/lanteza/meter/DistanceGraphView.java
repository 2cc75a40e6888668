/*
 * Series layer that uses each value directly as its position, takes its minimum from the bounds'
 * top and its maximum from the bounds' bottom, and builds its labelled ticks on construction.
 */
package com.lanteza.meter;

final class DistanceGraphView extends ShadedSeriesLayer
{
	DistanceGraphView(Frame session, int sampleSize, DistanceUnit2 unit, boolean ticksHighlighted) {
		super(session, sampleSize, unit, ticksHighlighted);
		buildLabelledTicks();
	}

	@Override
	double toPosition(double value) { return value; }
	@Override
	double getMin() { return getBounds().getTop(); }
	@Override
	double getMax() { return getBounds().getBottom(); }
}
