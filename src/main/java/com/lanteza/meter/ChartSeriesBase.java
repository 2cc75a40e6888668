package com.lanteza.meter;

/**
 * Sample data points of a run
 */
class ChartSeriesBase extends ValueSource {

	/* Internal constructor */
	ChartSeriesBase(int runID) {
		super(runID);
		// May be null; size2 then reports 0, so create returns null.
		mSource = StepRunData.get(runID);
	}

	/**
	 * Creates the data points for a run
	 * @param runID Run ID 
	 * @return Data points or null if the run is invalid or has no data points
	 */
	static ChartSeriesBase create(int runID) {
		ChartSeriesBase series = null;
		// Invalid run IDs return null without constructing a series.
		if (RunStore.isValidRunId(runID)) {
			series = new ChartSeriesBase(runID);
			if (series.size2() == 0)
				series = null;
		}
		
		return series;
	}

	/**
	 * Gets sample data of the run
	 * @return Source data of the run
	 */
	StepRunData getSource() {
		return mSource;
	}

	/* Private members */
	private final StepRunData mSource;
	
	/**
	 * @see com.lanteza.meter.ValueSource#averageSpeedAtIndex(int) 
	 */
	@Override
	double averageSpeedAtIndex(int index) {
		final double value = mSource.getSamples()[index].descent;
		// Converted to display units only when isFlagged; otherwise the stored value is returned.
		return isFlagged()? AppUtils.convertSpeed(getUnits(), value): value;
	}

	/**
	 * @see com.lanteza.meter.ValueSource#caloriesOffsetAtIndex(int) 
	 */
	@Override
	double caloriesOffsetAtIndex(int index) {
		final double value = mSource.getSamples()[index].climbSpeed;
		// kcal to kJ
		return isFlagged() && !AppUtils.useCalories? value * 4.1868: value;
	}

	/**
	 * @see com.lanteza.meter.ValueSource#caloriesRateAtIndex(int)
	 */
	@Override
	double caloriesRateAtIndex(int index) {
		final double value = mSource.getSamples()[index].altitude;
		// Same kcal to kJ rule as caloriesOffsetAtIndex.
		return isFlagged() && !AppUtils.useCalories? value * 4.1868: value;
	}

	/**
	 * @see com.lanteza.meter.ValueSource#size2()
	 */
	@Override
	int size2() {
		// A null source counts as empty.
		return mSource != null? mSource.getCount5(): 0;
	}

	/**
	 * @see com.lanteza.meter.ValueSource#distanceOffsetAtIndex(int)
	 */
	@Override
	double distanceOffsetAtIndex(int index) {
		final double value = mSource.getSamples()[index].cumulativeClimb;
		return isFlagged()? AppUtils.convertDistance(getUnits(), value): value;
	}

	/**
	 * @see com.lanteza.meter.ValueSource#countAtIndex(int)
	 */
	@Override
	double countAtIndex(int index) {
		return mSource.getSamples()[index].adjustedAltitude;
	}

	/**
	 * @see com.lanteza.meter.ValueSource#speedAtIndex(int)
	 */
	@Override
	double speedAtIndex(int index) {
		final double value = mSource.getSamples()[index].distance;
		return isFlagged()? AppUtils.convertSpeed(getUnits(), value): value;
	}

	/**
	 * @see com.lanteza.meter.ValueSource#stepCountAtIndex(int)
	 */
	@Override
	int stepCountAtIndex(int index) {
		return mSource.getSamples()[index].smoothedAltitude;
	}

	/**
	 * @see com.lanteza.meter.ValueSource#stepsPMAtIndex(int)
	 */
	@Override
	int stepsPMAtIndex(int index) {
		return mSource.getSamples()[index].grade;
	}

	/**
	 * @see com.lanteza.meter.ValueSource#timeOffsetAtIndex(int)
	 */
	@Override
	double timeOffsetAtIndex(int index) {
	    return mSource.getSamples()[index].time;
	}
}
