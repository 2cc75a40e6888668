/*
 * Plots one run's temperature readings from getStore as points with time as x and temperature as
 * y. createIfNotEmpty returns null for a run with no samples, and bounds spans the first to last
 * sample time horizontally.
 */
package com.lanteza.meter;

/**
 * Chart series of temperature against time, with the vertical range running from the segment's
 * average to its maximum.
 */
final class TemperatureByTimeSeries extends DataSeries {
	private TemperatureByTimeSeries(int runId) {
		super(runId);
	}

	static TemperatureByTimeSeries createIfNotEmpty(int runId) {
		TemperatureByTimeSeries series = new TemperatureByTimeSeries(runId);
		return series.size2() == 0 ? null : series;
	}

	@Override
	boolean hasDataAtIndex(int i) {
		// True when the reading is not valid, the opposite of isValidAtIndex.
		return !AppUtils.isValidValue(getStore().getSamples()[i].temperature);
	}

	@Override
	Frame bounds() {
		TemperatureSeries store = getStore();
		// Needs at least one sample. With times 0 to 600, average 18 and maximum 24, the frame is
		// x 0, y 18, width 600, height 6.
		return Frame.fromDoubles(store.getSamples()[0].time, store.getAverage(),
				store.getSamples()[store.getCount8() - 1].time - store.getSamples()[0].time,
				store.getMax() - store.getAverage());
	}

	@Override
	FloatVector2 pointAtIndex(int i) {
		TemperatureReading sample = getStore().getSamples()[i];
		return FloatVector2.of(sample.time, sample.temperature);
	}

	@Override
	boolean isValidAtIndex(int i) {
		return AppUtils.isValidValue(getStore().getSamples()[i].temperature);
	}
}
