package com.lanteza.meter;

/**
 * Series of sample data points
 */
final class PauseSeries extends EnergySeries {
	
	/* Internal constructor */
	private PauseSeries(int runID) {
		super(runID);
		
		// getSeries may return null here, so it is checked before use. The getCalories result is
		// not kept.
		final HeartRateDataSet series = getSeries();
		if (series != null)
			series.getCalories();
	}

	/**
	 * Creates the series if it has data points
	 * @param runID Run ID
	 * @return Series or null if it has no data points
	 */
	static PauseSeries create14(int runID) {
		PauseSeries series = new PauseSeries(runID);
		// An empty series is never returned; callers get null instead.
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
		// Uses the same isValidValue test as isPresent, negated, so each point is exactly one of
		// missing or present.
		final double power = getSeries().getSamples()[index].power;
		return !AppUtils.isValidValue(power);
	}

	/**
	 * Gets the bounds of the underlying sample data.
	 * @return Bounds of the underlying sample data
	 */
	@Override
	Frame bounds() {
		final HeartRateDataSet series = getSeries();
		// Reads the first and last samples, so at least one sample must exist. X spans altitude
		// from the first to the last sample, e.g. 10 to 70 gives x 10, width 60. Y spans the
		// calorie-rate range.
		return Frame.fromDoubles(series.getSamples()[0].altitude, series.getMinCalorieRate(), 
				series.getSamples()[series.getSampleCount() - 1].altitude - series.getSamples()[0].altitude, 
				series.getMaxCalorieRate() - series.getMinCalorieRate());
	}

	/**
	 * Gets a data point specified as 2D coordinates.
	 * @param index Sample data point index
	 * @return 2D coordinates of the sample data point
	 */
	@Override
	FloatVector2 pointAtIndex(int index) {
		final RunSample sample = getSeries().getSamples()[index];
		return FloatVector2.of(sample.altitude, sample.power);
	}

	/**
	 * Determines if the data point has a value.
	 * @param index Sample data point index
	 * @return True if the data point has a value, false otherwise
	 */
    @Override
	boolean isValidAtIndex(int index) {
		final double power = getSeries().getSamples()[index].power;
		return AppUtils.isValidValue(power);
	}
}
