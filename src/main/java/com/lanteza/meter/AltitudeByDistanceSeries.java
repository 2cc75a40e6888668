/*
 * Adapts one run's altitude data into a plot series. MetricsSeries supplies the run's data through
 * getMetrics(), and the overrides turn each ElevationSample into an x = distance, y = altitude
 * point, derive the plot frame from the first and last distances and the altitude range, and
 * answer per-index questions about each point.
 */
package com.lanteza.meter;

/**
 * Plots elevation against distance for one run's metrics.
 */
final class AltitudeByDistanceSeries extends MetricsSeries {
    /**
     * Returns null when there are no points, so callers never get an empty series.
     */
    static AltitudeByDistanceSeries create(int runId) {
        AltitudeByDistanceSeries series = new AltitudeByDistanceSeries(runId);
        return series.size2() == 0 ? null : series;
    }

    private AltitudeByDistanceSeries(int runId) {
        // The run id goes to MetricsSeries, from which getMetrics() later returns this run's
        // altitude data.
        super(runId);
    }

    @Override
    boolean hasDataAtIndex(int index) {
        return getMetrics().getPoints()[index].isPaused;
    }

    @Override
    Frame bounds() {
        RunAltitude route = getMetrics();
        // Bounds start at the first point's distance and minimum altitude; width is last minus
        // first distance and height is the altitude range. Points from 1 km to 6 km at 20 m to 80
        // m give origin (1000, 20), size 5000 by 60.
        return Frame.fromDoubles(route.getPoints()[0].distance, route.getMinAltitude(), route.getPoints()[route.getPointCount() - 1].distance - route.getPoints()[0].distance, route.getMaxAltitude() - route.getMinAltitude());
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        // The index must lie within the points array; distance and altitude are used as stored,
        // with no unit conversion.
        ElevationSample pt = getMetrics().getPoints()[index];
        return FloatVector2.of(pt.distance, pt.altitude);
    }

    @Override
    boolean isValidAtIndex(int index) {
        // Points whose altitude is not a valid number are treated as invalid.
        return AppUtils.isValidValue(getMetrics().getPoints()[index].altitude);
    }
}
