/*
 * Series of a run's elevation points, plotting time on x against grade on y. create returns only
 * non-empty series. Every index counts as valid, and hasDataAtIndex reports no data at any index.
 */
package com.lanteza.meter;

final class TimeRouteSeries extends MetricsSeries {

    private TimeRouteSeries(int runId) {
        super(runId);
    }

    static TimeRouteSeries create(int runId) {
        TimeRouteSeries series = new TimeRouteSeries(runId);
        // Returns null when empty, so callers must check.
        // null when the series has no data
        return series.size2() == 0 ? null : series;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        return false;
    }

    @Override
    Frame bounds() {
        // Reads the first and last points, so at least one point must exist. The y box spans the
        // minimum to the maximum grade, so grades -4 to 6 give a y of -4 and a height of 10.
        RunAltitude metrics = getMetrics();
        return Frame.fromDoubles(
                metrics.getPoints()[0].time,
                metrics.getMinGrade(),
                metrics.getPoints()[metrics.getPointCount() - 1].time - metrics.getPoints()[0].time,
                metrics.getMaxGrade() - metrics.getMinGrade()
        );
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        ElevationSample sample = getMetrics().getPoints()[index];
        return FloatVector2.of(sample.time, sample.grade);
    }

    @Override
    boolean isValidAtIndex(int index) {
        return true;
    }
}
