/*
 * Chart series over a run's elevation data: x is each point's scale and y is its originX passed
 * through convertElevation. A negative originX marks a point with no value. fromIndex returns null
 * instead of an empty series.
 */
package com.lanteza.meter;

final class GradeSeries3 extends RunDataSeries {
    private GradeSeries3(int runId) {
        super(runId);
    }

    static GradeSeries3 fromIndex(int runId) {
        GradeSeries3 gradeSeries3 = new GradeSeries3(runId);
        return gradeSeries3.size2() == 0 ? null : gradeSeries3;
    }

    @Override
    boolean hasDataAtIndex(int i) {
        // True exactly where isValidAtIndex is false, meaning originX is negative.
        return getData().getPoints()[i].originX < 0.0d;
    }

    @Override
    Frame bounds() {
        ElevationData data = getData();
        // x spans from the first point's scale to the last point's scale, and y spans the data's
        // min to max speed metric. The method indexes the first and last points, so it needs at
        // least one point.
        return Frame.fromDoubles(data.getPoints()[0].scale, data.getMinSpeedMetric(), data.getPoints()[data.getPointCount() - 1].scale - data.getPoints()[0].scale, data.getMaxSpeedMetric() - data.getMinSpeedMetric());
    }

    @Override
    FloatVector2 pointAtIndex(int i) {
        CoordinatePoint c2DPoint = getData().getPoints()[i];
        // Invalid points are plotted at y = 0 rather than being converted.
        return FloatVector2.fromDoubles(c2DPoint.scale, c2DPoint.originX >= 0.0d ? AppUtils.convertElevation(c2DPoint.originX) : 0.0d);
    }

    @Override
    boolean isValidAtIndex(int i) {
        return getData().getPoints()[i].originX >= 0.0d;
    }
}
