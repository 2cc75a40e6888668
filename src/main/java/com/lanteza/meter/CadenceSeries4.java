/*
 * Plots each step-data sample as cumulative climb on x against altitude on y, and forRun returns
 * null when the run yields no points. The constructor asks the source to compute calories before
 * any point is read, and a sample whose altitude fails the validity check counts as a gap.
 */
package com.lanteza.meter;

final class CadenceSeries4 extends ChartSeriesBase {

	private CadenceSeries4(final int activityID) {
		super(activityID);

		final StepRunData series = getSource();

		if (series != null) {
			series.computeCalories();
		}
	}

	static CadenceSeries4 forRun(final int runID) {
		final CadenceSeries4 series = new CadenceSeries4(runID);

		return (series.size2() == 0) ? null : series;
	}

	@Override
	boolean hasDataAtIndex(final int index) {
		return !AppUtils.isValidValue(getSource().getSamples()[index].altitude);
	}

	@Override
	Frame bounds() {
		final StepRunData info = getSource();

		// The box starts at the first sample's climb and the minimum rate; its width is the last
		// minus the first climb, and its height is the maximum minus the minimum rate.
		return Frame.fromDoubles(info.getSamples()[0].cumulativeClimb, info.getMinRate(), info.getSamples()[info.getCount5() - 1].cumulativeClimb - info.getSamples()[0].cumulativeClimb, info.getMaxRate() - info.getMinRate());
	}

	@Override
	FloatVector2 pointAtIndex(final int index) {
		final AltitudeSample value = getSource().getSamples()[index];

		return FloatVector2.of(value.cumulativeClimb, value.altitude);
	}

	@Override
	boolean isValidAtIndex(final int index) {
		return AppUtils.isValidValue(getSource().getSamples()[index].altitude);
	}

}
