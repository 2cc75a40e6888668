/*
 * Supplies chart points for a run with startX on the x axis and power on the y axis, from
 * RevolutionStats samples. create returns null when size2 reports zero.
 */
package com.lanteza.meter;

final class PowerSeries4 extends MeasureSeries {
	private PowerSeries4(int runId) {
		super(runId);
	}

	static PowerSeries4 create(int runId) {
		PowerSeries4 series = new PowerSeries4(runId);
		if (series.size2() == 0) {
			return null;
		}
		return series;
	}

	@Override
	boolean hasDataAtIndex(int index) {
		return !AppUtils.isValidValue(getSource().getSamples()[index].power);
	}

	@Override
	Frame bounds() {
		RevolutionStats data = getSource();
		// Height is the power range, so a minimum of 80 and a maximum of 300 give a frame 220 tall
		// starting at 80.
		return Frame.of(
			data.getSamples()[0].startX,
			data.getMinPower(),
			data.getSamples()[data.getSampleCount() - 1].startX - data.getSamples()[0].startX,
			data.getMaxPower() - data.getMinPower()
		);
	}

	@Override
	FloatVector2 pointAtIndex(int index) {
		SampleRecord sample = getSource().getSamples()[index];
		return FloatVector2.of(sample.startX, sample.power);
	}

	@Override
	boolean isValidAtIndex(int index) {
		return AppUtils.isValidValue(getSource().getSamples()[index].power);
	}
}
