/*
 * Plots each heart-rate sample's lapIndex against its time, and forRun returns null when the run
 * has no points. A sample whose lapIndex fails the validity check is reported as a gap. The bounds
 * span the first to the last sample time, and the set's minimum to maximum rate.
 */
package com.lanteza.meter;

final class FlaggedSeries2 extends EnergySeries {

	private FlaggedSeries2(final int activityID) {
		super(activityID);
	}

	static FlaggedSeries2 forRun(final int runID) {
		final FlaggedSeries2 series = new FlaggedSeries2(runID);

		return (series.size2() == 0) ? null : series;
	}

	@Override
	boolean hasDataAtIndex(final int index) {
		return !AppUtils.isValidValue(getSeries().getSamples()[index].lapIndex);
	}

	@Override
	Frame bounds() {
		final HeartRateDataSet info = getSeries();

		return Frame.of(info.getSamples()[0].time, info.getMinRate(), info.getSamples()[info.getSampleCount() - 1].time - info.getSamples()[0].time, info.getMaxRate() - info.getMinRate());
	}

	@Override
	FloatVector2 pointAtIndex(final int index) {
		final RunSample value = getSeries().getSamples()[index];

		return FloatVector2.of(value.time, value.lapIndex);
	}

	@Override
	boolean isValidAtIndex(final int index) {
		return AppUtils.isValidValue(getSeries().getSamples()[index].lapIndex);
	}

}
