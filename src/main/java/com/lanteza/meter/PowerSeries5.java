/*
 * Plots each revolution sample's pace against its startX, and forRun2 returns null when the run
 * has no points. When a source exists, the constructor has it estimate calories first. Samples
 * with an invalid pace are gaps, and the bounds span the first to the last startX and the minimum
 * to maximum calorie rate.
 */
package com.lanteza.meter;

final class PowerSeries5 extends MeasureSeries {

	private PowerSeries5(final int runID) {
		super(runID);

		final RevolutionStats series = getSource();

		if (series != null) {
			series.estimateCalories();
		}
	}

	static PowerSeries5 forRun2(final int runID) {
		PowerSeries5 series = new PowerSeries5(runID);
		series = (series.size2() == 0) ? null : series;

		return series;
	}

	@Override
	boolean hasDataAtIndex(final int index) {
		return !AppUtils.isValidValue(getSource().getSamples()[index].pace);
	}

	@Override
	Frame bounds() {
		final RevolutionStats info = getSource();

		return Frame.fromDoubles(info.getSamples()[0].startX, info.getMinCalorieRate(), info.getSamples()[info.getSampleCount() - 1].startX - info.getSamples()[0].startX, info.getMaxCalorieRate() - info.getMinCalorieRate());
	}

	@Override
	FloatVector2 pointAtIndex(final int index) {
		final SampleRecord value = getSource().getSamples()[index];

		return FloatVector2.of(value.startX, value.pace);
	}

	@Override
	boolean isValidAtIndex(final int index) {
		return AppUtils.isValidValue(getSource().getSamples()[index].pace);
	}

}
