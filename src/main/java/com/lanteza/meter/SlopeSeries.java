/*
 * Turns a run's ElevationData points into chart points, with height as x and originX as y. A
 * negative originX marks a point as invalid and is plotted as 0.
 */
package com.lanteza.meter;

final class SlopeSeries extends RunDataSeries {
    static SlopeSeries create(int runId) {
        SlopeSeries newSeries = new SlopeSeries(runId);
        return newSeries.size2() == 0 ? null : newSeries;
    }

    @Override
    Frame bounds() {
        ElevationData series = getData();

        // At least one point must exist. Width is the last height minus the first, and height is
        // the max speed minus the min speed.
        return Frame.fromDoubles(series.getPoints()[0].height,
                series.getMinSpeed(),
                (series.getPoints()[series.getPointCount() - 1].height) - (series.getPoints()[0].height),
                (series.getMaxSpeed()) - (series.getMinSpeed()));
    }

    @Override
    boolean isValidAtIndex(int i) {
        return getData().getPoints()[i].originX >= 0;
    }

    @Override
    boolean hasDataAtIndex(int i) {
        // This is always the exact negation of isValidAtIndex.
        return getData().getPoints()[i].originX < 0;
    }

    @Override
    FloatVector2 pointAtIndex(int n) {
        CoordinatePoint data = getData().getPoints()[n];
        double d = data.originX;

        // A negative originX such as -3 is plotted at y 0.
        return FloatVector2.fromDoubles(data.height, d < 0 ? 0 : d);
    }

    private SlopeSeries(int runId) {
        super(runId);
    }
}
