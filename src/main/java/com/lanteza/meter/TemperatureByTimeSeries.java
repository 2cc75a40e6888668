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
		TemperatureSeries rawSegment = getStore();
		return Frame.fromDoubles(rawSegment.getSamples()[0].time, rawSegment.getAverage(),
				rawSegment.getSamples()[rawSegment.getCount8() - 1].time - rawSegment.getSamples()[0].time,
				rawSegment.getMax() - rawSegment.getAverage());
	}

	@Override
	FloatVector2 pointAtIndex(int i) {
		RawSegment sample = getStore().getSamples()[i];
		return FloatVector2.of(sample.time, sample.temperature);
	}

	@Override
	boolean isValidAtIndex(int i) {
		return AppUtils.isValidValue(getStore().getSamples()[i].temperature);
	}
}
