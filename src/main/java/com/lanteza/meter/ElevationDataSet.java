package com.lanteza.meter;

/**
 * Altitude against position; create returns null when the series is empty, because getFrame reads
 * the first and last points.
 */
final class ElevationDataSet extends MetricsSeries {

    private ElevationDataSet(int count) {
        super(count);
    }

    static ElevationDataSet create(int count) {
        final ElevationDataSet series = new ElevationDataSet(count);
        if (series.size2() == 0) {
            return null;
        }
        return series;
    }

    @Override
    Frame bounds() {
        RunAltitude data = getMetrics();
        // The frame spans from the first to the last point position, and vertically from the
        // minimum to the maximum distance value.
        return Frame.fromDoubles(
            data.getPoints()[0].position,
            data.getMinDistance(),
            data.getPoints()[data.getPointCount() - 1].position - data.getPoints()[0].position,
            data.getMaxDistance() - data.getMinDistance()
        );
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        ElevationSample point = getMetrics().getPoints()[index];
        return FloatVector2.of(point.position, point.altitude);
    }

    @Override
    boolean isValidAtIndex(int index) {
        float altitude = getMetrics().getPoints()[index].altitude;
        return AppUtils.isValidValue(altitude);
    }

    @Override
    boolean hasDataAtIndex(int index) {
        return false;
    }
}
