package com.lanteza.meter;

/**
 * Series of sample data points
 */
final class PowerSeries6 extends MeasureSeries {
	
	/* Internal constructor */
	private PowerSeries6(int runID) {
		super(runID);
	}

	/**
	 * Creates the series if it has data points
	 * @param runID Run ID
	 * @return Series or null if it has no data points
	 */
	static PowerSeries6 create(int runID) {
		PowerSeries6 series = new PowerSeries6(runID);
		// Empty series are reported as null and never returned.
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
		final RevolutionStats series = getSource();
		final SampleRecord sample = series.getSamples()[index];
		// A negative width marks a missing point. A NaN width fails both this test and
		// isPresent's, so it counts as neither.
		return sample.width < 0.0;
	}

	/**
	 * Gets the bounds of the underlying sample data.
	 * @return Bounds of the underlying sample data
	 */
	@Override
	Frame bounds() {
		final RevolutionStats series = getSource();
		// Needs at least one sample. X spans startY from the first to the last sample; y spans the
		// speed range.
		return Frame.fromDoubles(series.getSamples()[0].startY, series.getMinSpeed(),
				series.getSamples()[series.getSampleCount() - 1].startY - series.getSamples()[0].startY, 
				series.getMaxSpeed() - series.getMinSpeed());
	}

	/**
	 * Gets a data point specified as 2D coordinates. Negative values are shown as zero.
	 * @param index Sample data point index
	 * @return 2D coordinates of the sample data point
	 */
	@Override
	FloatVector2 pointAtIndex(int index) {
		final SampleRecord sample = getSource().getSamples()[index];
		// Negative values are clamped, so -1.0 plots at 0.
		final double timePoint = sample.width < 0.0? 0.0f: sample.width; 
		return FloatVector2.fromDoubles(sample.startY, timePoint);
	}

	/**
	 * Determines if the data point has a value.
	 * @param index Sample data point index
	 * @return True if the data point has a value, false otherwise
	 */
	@Override
	boolean isValidAtIndex(int index) {
		final RevolutionStats series = getSource();
		final SampleRecord sample = series.getSamples()[index];
		return sample.width >= 0.0;
	}
}
