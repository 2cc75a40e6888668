/*
 * Adapts one run's elevation samples to the chart series contract: pointAtIndex gives a point's
 * cumulativeClimb as x and its distance as y, and bounds frames the same two values. Validity is
 * judged on the distance value, and no index is ever flagged by hasDataAtIndex.
 */
package com.lanteza.meter;

/**
 * Ascent against distance; create returns null when the series is empty, because getFrame reads
 * the first and last points.
 */
final class ElevationDataSet extends MetricsSeries {

    private ElevationDataSet(int runId) {
        super(runId);
    }

    static ElevationDataSet create(int runId) {
        final ElevationDataSet series = new ElevationDataSet(runId);
        if (series.size2() == 0) {
            return null;
        }
        return series;
    }

    @Override
    Frame bounds() {
        // The four arguments are the first point's climb, the minimum distance, the climb span
        // from first to last point and the distance span. For example, climbs of 10 and 250 with
        // distances from 0 to 5000 give 10, 0, 240 and 5000.
        RunAltitude data = getMetrics();
        return Frame.fromDoubles(
            data.getPoints()[0].cumulativeClimb,
            data.getMinDistance(),
            data.getPoints()[data.getPointCount() - 1].cumulativeClimb - data.getPoints()[0].cumulativeClimb,
            data.getMaxDistance() - data.getMinDistance()
        );
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        ElevationSample point = getMetrics().getPoints()[index];
        return FloatVector2.of(point.cumulativeClimb, point.distance);
    }

    @Override
    boolean isValidAtIndex(int index) {
        // Checks the distance field, which is the y value, not the climb used for x.
        float altitude = getMetrics().getPoints()[index].distance;
        return AppUtils.isValidValue(altitude);
    }

    @Override
    boolean hasDataAtIndex(int index) {
        // Always false, so no sample in this series is marked for the extra-data case.
        return false;
    }
}
