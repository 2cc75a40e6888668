/*
 * Chart series over a run's heart-rate data set that plots speed against distance. A point counts
 * as valid only when its speed passes AppUtils.isValidValue, and hasDataAtIndex returns the
 * opposite. The factory returns null when the series has no points.
 */
package com.lanteza.meter;

final class CadenceSeries extends EnergySeries {
	private CadenceSeries(int windowSize) {
		super(windowSize);
		HeartRateDataSet data = getSeries();
		if (data != null) {
			data.getCalories();
		}
	}

	/**
	 * Callers must handle null, which is returned when size2() reports zero points.
	 */
	static CadenceSeries createIfNotEmpty(int windowSize) {
		CadenceSeries series = new CadenceSeries(windowSize);
		return series.size2() == 0 ? null : series;
	}

	@Override
	boolean hasDataAtIndex(int i) {
		return !AppUtils.isValidValue(getSeries().getSamples()[i].speed);
	}

	@Override
	Frame bounds() {
		HeartRateDataSet data = getSeries();
		return Frame.fromDoubles(data.getSamples()[0].distance, data.getStartCalories(),
				data.getSamples()[data.getSampleCount() - 1].distance - data.getSamples()[0].distance,
				data.getTotalCalories() - data.getStartCalories());
	}

	@Override
	FloatVector2 pointAtIndex(int i) {
		// Speed is plotted as stored, with no unit conversion.
		RunSample sample = getSeries().getSamples()[i];
		return FloatVector2.of(sample.distance, sample.speed);
	}

	@Override
	boolean isValidAtIndex(int i) {
		return AppUtils.isValidValue(getSeries().getSamples()[i].speed);
	}
}
