/*
 * Chart series over a run's RevolutionStats samples that plots each sample's altitude against its
 * startX; create returns null when there are no samples.
 */
package com.lanteza.meter;

final class PowerChartSeries extends MeasureSeries {
	private PowerChartSeries(int runId) {
		super(runId);
	}

	static PowerChartSeries create(int runId) {
		PowerChartSeries series = new PowerChartSeries(runId);
		return series.size2() == 0 ? null : series;
	}

	@Override boolean hasDataAtIndex(int index) {
		boolean valid = AppUtils.isValidAltitude(getSource().getSamples()[index].altitude);
		return !valid;
	}

	@Override Frame bounds() {
		RevolutionStats data = getSource();
		// X spans the first to the last sample's startX and Y the minimum to the maximum power
		// balance, so startX 0 to 600 with balance 45 to 55 gives origin (0, 45) and size 600 by
		// 10.
		return Frame.of(
			data.getSamples()[0].startX,
			data.getMinPowerBalance(),
			data.getSamples()[data.getSampleCount() - 1].startX - data.getSamples()[0].startX,
			data.getMaxPowerBalance() - data.getMinPowerBalance());
	}
	@Override FloatVector2 pointAtIndex(int index) {
		SampleRecord sampleRecord = getSource().getSamples()[index];
		return FloatVector2.of(sampleRecord.startX, sampleRecord.altitude);
	}

	@Override boolean isValidAtIndex(int index) {
		return AppUtils.isValidAltitude(getSource().getSamples()[index].altitude);
	}
}
