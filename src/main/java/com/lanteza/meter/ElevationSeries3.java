/*
 * Chart series over a run's RevolutionStats samples that plots width against endX. A negative
 * width marks a sample as invalid; hasDataAtIndex is true only for those. Such points are drawn at
 * zero rather than left out.
 */
package com.lanteza.meter;

final class ElevationSeries3 extends MeasureSeries {
	private ElevationSeries3(int runId) {
		super(runId);
	}

	static ElevationSeries3 createIfNotEmpty(int runId) {
		ElevationSeries3 series = new ElevationSeries3(runId);
		return series.size2() == 0 ? null : series;
	}

	@Override
	boolean hasDataAtIndex(int i) {
		return getSource().getSamples()[i].width < 0.0;
	}

	@Override
	Frame bounds() {
		RevolutionStats source = getSource();
		return Frame.fromDoubles(source.getSamples()[0].endX, source.getMinSpeed(),
				source.getSamples()[source.getSampleCount() - 1].endX - source.getSamples()[0].endX,
				source.getMaxSpeed() - source.getMinSpeed());
	}

	@Override
	FloatVector2 pointAtIndex(int i) {
		SampleRecord sample = getSource().getSamples()[i];
		double value = sample.width;
		// A negative width is clamped, so -3.0 plots as 0.0 while isValidAtIndex still reports it
		// invalid.
		if (value < 0.0) {
			value = 0.0;
		}
		return FloatVector2.fromDoubles(sample.endX, value);
	}

	@Override
	boolean isValidAtIndex(int i) {
		return getSource().getSamples()[i].width >= 0.0;
	}
}
