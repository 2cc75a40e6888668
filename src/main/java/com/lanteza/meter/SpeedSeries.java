/*
 * Chart series over a run's StepRunData samples that plots distance, converted to display units,
 * against time. A negative distance marks a sample as invalid; such points are drawn at zero and
 * hasDataAtIndex reports them.
 */
package com.lanteza.meter;

final class SpeedSeries extends ChartSeriesBase {
	private SpeedSeries(int runId) {
		super(runId);
	}

	static SpeedSeries createIfNotEmpty(int runId) {
		SpeedSeries series = new SpeedSeries(runId);
		return series.size2() == 0 ? null : series;
	}

	@Override
	boolean hasDataAtIndex(int i) {
		return getSource().getSamples()[i].distance < 0.0;
	}

	@Override
	Frame bounds() {
		StepRunData data = getSource();
		return Frame.fromDoubles((data.getSamples())[0].time, data.getMinDistanceScaled(),
				(data.getSamples())[data.getCount5() - 1].time - (data.getSamples())[0].time,
				data.getMaxDistanceScaled() - data.getMinDistanceScaled());
	}

	@Override
	FloatVector2 pointAtIndex(int i) {
		AltitudeSample sample = getSource().getSamples()[i];
		double value = sample.distance;
		// Only non-negative values are converted; a negative one plots as 0.0.
		if (value >= 0.0) {
			value = AppUtils.toDisplayUnits(value);
		} else {
			value = 0.0;
		}
		return FloatVector2.fromDoubles(sample.time, value);
	}

	@Override
	boolean isValidAtIndex(int i) {
		return getSource().getSamples()[i].distance >= 0.0;
	}
}
