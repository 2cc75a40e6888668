package com.lanteza.meter;

/**
 * Chart series plotting altitude against distance from the run's metrics.
 */
final class SpeedChartSeries extends MetricsSeries {
	private SpeedChartSeries(int runId) {
		super(runId);
	}
	/**
	 * Assumes at least one point, which create guarantees.
	 */
	@Override Frame bounds() {
		RunAltitude altitude = getMetrics();
		return Frame.fromDoubles(altitude.getPoints()[0].distance, altitude.getMinClimb(),

				altitude.getPoints()[altitude.getPointCount() - 1].distance
					- altitude.getPoints()[0].distance,
				altitude.getMaxClimb() - altitude.getMinClimb());
	}
	/**
	 * Returns null when there are no points.
	 */
	static SpeedChartSeries create(int runId) {
		SpeedChartSeries series = new SpeedChartSeries(runId);
		return series.size2() == 0 ? null : series;
	}
	@Override boolean hasDataAtIndex(int index) {
		return false;
	}
	@Override FloatVector2 pointAtIndex(int index) {
		AltitudeSample point = getMetrics().getPoints()[index];
		return FloatVector2.of(point.distance,
				point.altitude);
	}
	@Override boolean isValidAtIndex(int index) {
		return AppUtils.isValidValue(getMetrics().getPoints()[index].altitude);
	}
}
