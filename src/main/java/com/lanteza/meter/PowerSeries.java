package com.lanteza.meter;

/**
 * Chart series of speed against distance, with the vertical range running from the segment's
 * average to its maximum.
 */
final class PowerSeries extends DataSeries {
	private PowerSeries(int windowSize) {
		super(windowSize);
	}

	static PowerSeries createIfNotEmpty(int windowSize) {
		PowerSeries series = new PowerSeries(windowSize);
		return series.size2() == 0 ? null : series;
	}

	@Override
	boolean hasDataAtIndex(int i) {
		// True when the reading is not valid, the opposite of isValidAtIndex.
		return !AppUtils.isValidReading(getSeries().getSamples()[i].speed);
	}

	@Override
	Frame bounds() {
		RawSegment rawSegment = getSeries();
		return Frame.fromDoubles(rawSegment.getSamples()[0].distance, rawSegment.getAverage(),
				rawSegment.getSamples()[rawSegment.getCount() - 1].distance - rawSegment.getSamples()[0].distance,
				rawSegment.getMax() - rawSegment.getAverage());
	}

	@Override
	FloatVector2 pointAtIndex(int i) {
		TemperatureSample sample = getSeries().getSamples()[i];
		return FloatVector2.of(sample.distance, sample.speed);
	}

	@Override
	boolean isValidAtIndex(int i) {
		return AppUtils.isValidReading(getSeries().getSamples()[i].speed);
	}
}
