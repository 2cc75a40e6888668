/*
 * Supplies chart points for a run with cumulative climb on the x axis and smoothed altitude on the
 * y axis, read from the StepRunData sample array the base class provides. The create factory
 * returns null when size2 reports zero, so callers must check for null before plotting.
 */
package com.lanteza.meter;

final class AltitudeSeries4 extends ChartSeriesBase {
	private AltitudeSeries4(int activityId) {
		super(activityId);
	}

	static AltitudeSeries4 create(int activityId) {
		AltitudeSeries4 series = new AltitudeSeries4(activityId);
		if (series.size2() == 0) {
			return null;
		}
		return series;
	}

	@Override
	boolean hasDataAtIndex(int index) {
		return !AppUtils.isValidAltitude(getSource().getSamples()[index].smoothedAltitude);
	}

	@Override
	Frame bounds() {
		StepRunData data = getSource();
		// The frame starts at the first sample's climb, its width is the climb span from first to
		// last sample, and its height is the last sample's smoothed altitude rather than a
		// computed maximum.
		return Frame.of(
			data.getSamples()[0].cumulativeClimb,
			0.0f,
			data.getSamples()[data.getCount5() - 1].cumulativeClimb - data.getSamples()[0].cumulativeClimb,
			data.getSamples()[data.getCount5() - 1].smoothedAltitude
		);
	}

	@Override
	FloatVector2 pointAtIndex(int index) {
		AltitudeSample sample = getSource().getSamples()[index];
		return FloatVector2.of(sample.cumulativeClimb, sample.smoothedAltitude);
	}

	@Override
	boolean isValidAtIndex(int index) {
		return AppUtils.isValidAltitude(getSource().getSamples()[index].smoothedAltitude);
	}
}
