/*
 * Chart series that plots grade against cumulative climb for a run's elevation samples. Every
 * point is valid and none is flagged as missing. fromIndex returns null for an empty series.
 */
package com.lanteza.meter;

final class PlainSeries extends MetricsSeries {
    private PlainSeries(int runId) {
        super(runId);
    }

    static PlainSeries fromIndex(int runId) {
        PlainSeries plainSeries = new PlainSeries(runId);
        return plainSeries.size2() == 0 ? null : plainSeries;
    }

    @Override
    boolean hasDataAtIndex(int i) {
        return false;
    }

    @Override
    Frame bounds() {
        RunAltitude metrics = getMetrics();
        // x spans the first to the last sample's cumulative climb, and y spans the min to max
        // grade. It needs at least one point.
        return Frame.fromDoubles(metrics.getPoints()[0].cumulativeClimb, metrics.getMinGrade(), metrics.getPoints()[metrics.getPointCount() - 1].cumulativeClimb - metrics.getPoints()[0].cumulativeClimb, metrics.getMaxGrade() - metrics.getMinGrade());
    }

    @Override
    FloatVector2 pointAtIndex(int i) {
        ElevationSample elevationSample = getMetrics().getPoints()[i];
        return FloatVector2.of(elevationSample.cumulativeClimb, elevationSample.grade);
    }

    @Override
    boolean isValidAtIndex(int i) {
        return true;
    }
}
