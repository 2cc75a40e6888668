/*
 * Builds a chart series from a run's RunAltitude points. create returns null when there are none,
 * and hasDataAtIndex returns false for every index.
 */
package com.lanteza.meter;

/**
 * Chart series plotting descent against time from the run's metrics.
 */
final class SpeedChartSeries extends MetricsSeries {
	private SpeedChartSeries(int runId) {
		super(runId);
	}
	@Override Frame bounds() {
		RunAltitude altitude = getMetrics();
		// The frame runs from the first to the last point time, with Y from the minimum to the
		// maximum climb, so times 0 to 300 and climb -5 to 20 give origin (0, -5) and size 300 by
		// 25.
		return Frame.fromDoubles(altitude.getPoints()[0].time, altitude.getMinClimb(),

				altitude.getPoints()[altitude.getPointCount() - 1].time
					- altitude.getPoints()[0].time,
				altitude.getMaxClimb() - altitude.getMinClimb());
	}
	static SpeedChartSeries create(int runId) {
		SpeedChartSeries series = new SpeedChartSeries(runId);
		return series.size2() == 0 ? null : series;
	}
	@Override boolean hasDataAtIndex(int index) {
		return false;
	}
	@Override FloatVector2 pointAtIndex(int index) {
		ElevationSample point = getMetrics().getPoints()[index];
		return FloatVector2.of(point.time,
				point.descent);
	}
	@Override boolean isValidAtIndex(int index) {
		return AppUtils.isValidValue(getMetrics().getPoints()[index].descent);
	}
}
