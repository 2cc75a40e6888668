package com.lanteza.meter;

/**
 * Exposes a run's elevation samples as a chart series of adjusted altitude against grade, with
 * every point valid and none reported as having data.
 */
final class ElevationOnlySeries extends MetricsSeries {

    static ElevationOnlySeries create(final int runID) {
        final ElevationOnlySeries sliderSeries = new ElevationOnlySeries(runID);
        return (sliderSeries.size2() == 0) ? null : sliderSeries;
    }

    @Override
    boolean hasDataAtIndex(final int index) {
        return false;
    }

    @Override
    boolean isValidAtIndex(final int index) {
        return true;
    }

    /**
     * Origin is the first point's adjusted altitude and the minimum grade; width spans first to
     * last point and height spans minimum to maximum grade. The first and last points are indexed,
     * so at least one point must exist.
     */
    @Override
    Frame bounds() {
        final RunAltitude altitude = getMetrics();
        final int count = altitude.getPointCount();
        return Frame.fromDoubles(altitude.getPoints()[0].adjustedAltitude,
                altitude.getMinGrade(),
                altitude.getPoints()[count - 1].adjustedAltitude - altitude.getPoints()[0].adjustedAltitude,
                altitude.getMaxGrade() - altitude.getMinGrade());
    }

    @Override
    FloatVector2 pointAtIndex(final int index) {
        final ElevationSample pt = getMetrics().getPoints()[index];
        return FloatVector2.of(pt.adjustedAltitude, pt.grade);
    }

    private ElevationOnlySeries(final int runID) {
        super(runID);
    }

}
