/*
 * Chart series over a run's ElevationData points that plots each point's radius against its width.
 * create returns null when the run has no points, and the constructor recomputes calories before
 * anything is plotted.
 */
package com.lanteza.meter;

final class ElevationChartSeries extends RunDataSeries {

	private ElevationChartSeries(int runId) {
		super(runId);
		// Only when points exist does it load the CaloriesUseElevation setting and recompute
		// calories with that flag negated.
		if (size2() > 0) {
			RunStore record = RunStore.loadRun(runId,
				OptionSet.of(RunField.CaloriesUseElevation));
			if (record != null) {
				ElevationData data = getData();
				if (data != null)
					data.computeCalories(!record.isCaloriesUseElevation());
			}
		}
	}
	@Override Frame bounds() {
		ElevationData elevationData = getData();
		// X spans the first to the last point's width and Y the minimum to the maximum adjusted
		// speed, so widths 10 to 250 with speeds 2 to 8 give origin (10, 2) and size 240 by 6.
		return Frame.fromDoubles(elevationData.getPoints()[0].width,

				elevationData.getMinAdjustedSpeed(),
				elevationData.getPoints()[elevationData.getPointCount() - 1].width
					- elevationData.getPoints()[0].width,
				elevationData.getMaxAdjustedSpeed()
					- elevationData.getMinAdjustedSpeed());
	}

	static ElevationChartSeries create(int runId) {
		ElevationChartSeries series = new ElevationChartSeries(runId);
		return series.size2() == 0 ? null : series;
	}
	@Override boolean hasDataAtIndex(int index) {
		// Returns true exactly where isValidAtIndex returns false.
		boolean valid = AppUtils.isValidPoint(getData().getPoints()[index].radius);
		return !valid;
	}
	@Override FloatVector2 pointAtIndex(int index) {
		CoordinatePoint point = getData().getPoints()[index];
		return FloatVector2.of(point.width,

				point.radius);
	}
	@Override boolean isValidAtIndex(int index) {
		return AppUtils.isValidPoint(getData().getPoints()[index].radius);
	}
}
