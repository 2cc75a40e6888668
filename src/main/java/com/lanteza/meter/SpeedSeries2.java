/*
 * Chart series over a run's altitude points plotting cumulative climb on x against long altitude
 * on y, with frame y from the adjusted altitude extremes; the factory returns null when there are
 * no points.
 */
package com.lanteza.meter;

final class SpeedSeries2 extends MetricsSeries {

    private SpeedSeries2(int runId) {
        super(runId);
    }

    static SpeedSeries2 create(int runId) {
        SpeedSeries2 series = new SpeedSeries2(runId);
        return series.size2() == 0 ? null : series;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        // Returns false for every index, whatever the sample holds.
        return false;
    }

    @Override
    Frame bounds() {
        RunAltitude metrics = getMetrics();
        return Frame.fromDoubles(
                metrics.getPoints()[0].cumulativeClimb, metrics.getMinAdjAltitude(),
                metrics.getPoints()[metrics.getPointCount() - 1].cumulativeClimb - metrics.getPoints()[0].cumulativeClimb, metrics.getMaxAdjAltitude() - metrics.getMinAdjAltitude() );
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        RunAltitude metrics = getMetrics();
        ElevationSample point = metrics.getPoints()[index];
        return FloatVector2.of(point.cumulativeClimb, point.longAltitude);
    }

    @Override
    boolean isValidAtIndex(int index) {
        RunAltitude metrics = getMetrics();
        ElevationSample point = metrics.getPoints()[index];
        // Points whose long altitude fails AppUtils.isValidAltitude are reported invalid.
        return AppUtils.isValidAltitude(point.longAltitude);
    }
}
