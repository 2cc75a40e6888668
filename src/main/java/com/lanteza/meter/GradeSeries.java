/*
 * Supplies chart points for a run with sample time on the x axis and grade on the y axis, from the
 * StepRunData sample array of the base class. create returns null when size2 reports zero, so
 * callers must check for null.
 */
package com.lanteza.meter;

final class GradeSeries extends ChartSeriesBase {
	private GradeSeries(int activityId) {
		super(activityId);
	}

	static GradeSeries create(int activityId) {
		GradeSeries series = new GradeSeries(activityId);
		if (series.size2() == 0) {
			return null;
		}
		return series;
	}

	@Override
	boolean hasDataAtIndex(int index) {
		return !AppUtils.isValidGrade(getSource().getSamples()[index].grade);
	}

	@Override
	Frame bounds() {
		StepRunData data = getSource();
		// The frame starts at the first sample's time and the source's minimum steps-per-minute,
		// spanning first-to-last time and max minus min of that value.
		return Frame.of(
			data.getSamples()[0].time,
			data.getMinStepsPM(),
			data.getSamples()[data.getCount5() - 1].time - data.getSamples()[0].time,
			data.getMaxStepsPM() - data.getMinStepsPM()
		);
	}

	@Override
	FloatVector2 pointAtIndex(int index) {
		AltitudeSample sample = getSource().getSamples()[index];
		return FloatVector2.of(sample.time, sample.grade);
	}

	@Override
	boolean isValidAtIndex(int index) {
		return AppUtils.isValidGrade(getSource().getSamples()[index].grade);
	}
}
