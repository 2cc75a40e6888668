package com.lanteza.meter;

/**
 * Series of sample data points
 */
final class ElevationSeries8 extends MeasureSeries {
	
	/* Internal constructor */
	private ElevationSeries8(int runID) {
		super(runID);
	}

	/**
	 * Creates the series if it has data points
	 * @param runID Run ID
	 * @return Series or null if it has no data points
	 */
	static ElevationSeries8 create(int runID) {
		ElevationSeries8 series = new ElevationSeries8(runID);
		// Empty series are reported as null.
		if (series.size2() == 0)
			series = null; 
		
		return series;
	}

	/**
	 * Determines if the data point has no value.
	 * @param index Sample data point index
	 * @return True if the data point has no value, false otherwise
	 */
	@Override
	boolean hasDataAtIndex(int index) {
		final double heartRate = getSource().getSamples()[index].heartRate;
		// Uses the same isValidReading test as isPresent, negated.
		return !AppUtils.isValidValue(heartRate);
	}

	/**
	 * Gets the bounds of the underlying sample data.
	 * @return Bounds of the underlying sample data
	 */
	@Override
	Frame bounds() {
		final RevolutionStats source = getSource();
		// Needs at least one sample. X spans endX from the first to the last sample; y spans the
		// wheel RPM range, e.g. 40 to 90 RPM gives y 40, height 50.
		return Frame.of(source.getSamples()[0].endX, source.getMinWheelRPM(),
				source.getSamples()[source.getSampleCount() - 1].endX - source.getSamples()[0].endX, 
				source.getMaxWheelRPM() - source.getMinWheelRPM());
	}

	/**
	 * Gets a data point specified as 2D coordinates.
	 * @param index Sample data point index
	 * @return 2D coordinates of the sample data point
	 */
	@Override
	FloatVector2 pointAtIndex(int index) {
		final SampleRecord sample = getSource().getSamples()[index];
		return FloatVector2.of(sample.endX, sample.heartRate);
	}

	/**
	 * Determines if the data point has a value.
	 * @param index Sample data point index
	 * @return True if the data point has a value, false otherwise
	 */
	@Override
	boolean isValidAtIndex(int index) {
		final double value = getSource().getSamples()[index].heartRate;
		return AppUtils.isValidValue(value);
	}
}
