/*
 * Exposes a run's elevation samples as a graph series: each point's x is the sample's
 * adjustedAltitude and its y is the altitude. The bounds start at the first sample's
 * adjustedAltitude and the minimum altitude, and span the adjustedAltitude change from first to
 * last sample and the altitude range.
 */
package com.lanteza.meter;

final class AltitudeSeries extends MetricsSeries {
    private AltitudeSeries(int i) {
        super(i);
    }

    static AltitudeSeries create(int i) {
        AltitudeSeries altitudeSeries = new AltitudeSeries(i);
        // An empty series (size2() of 0) is returned as null, so callers get either points or
        // nothing.
        if (altitudeSeries.size2() == 0) {
            return null;
        }
        return altitudeSeries;
    }

    @Override
    boolean hasDataAtIndex(int i) {
        return getMetrics().getPoints()[i].isPaused;
    }

    @Override
    Frame bounds() {
        RunAltitude metrics = getMetrics();
        double minAltitude = metrics.getMinAltitude();
        // Reads both the first and the last sample, so it needs at least one point.
        double d = metrics.getPoints()[metrics.getPointCount() - 1].adjustedAltitude - metrics.getPoints()[0].adjustedAltitude;
        return Frame.fromDoubles(metrics.getPoints()[0].adjustedAltitude, minAltitude, d, metrics.getMaxAltitude() - metrics.getMinAltitude());
    }

    @Override
    FloatVector2 pointAtIndex(int i) {
        ElevationSample sample = getMetrics().getPoints()[i];
        return FloatVector2.of(sample.adjustedAltitude, sample.altitude);
    }

    @Override
    boolean isValidAtIndex(int i) {
        return AppUtils.isValidAltitude(getMetrics().getPoints()[i].altitude);
    }
}
