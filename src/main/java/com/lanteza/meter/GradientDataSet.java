/*
 * Charts each point's originY against its height. A negative originY is drawn at zero and reported
 * as invalid data through hasDataAtIndex, and create returns null when the series is empty.
 */
package com.lanteza.meter;

final class GradientDataSet extends RunDataSeries {

    private GradientDataSet(int runId) {
        super(runId);
    }

    static GradientDataSet create(int runId) {
        final GradientDataSet series = new GradientDataSet(runId);
        if (series.size2() == 0) {
            return null;
        }
        return series;
    }

    @Override
    Frame bounds() {
        ElevationData data = getData();
        // Reads points 0 and count minus 1. The arguments are the first height, the minimum
        // elevation, the height span from first to last point and the elevation span.
        return Frame.fromDoubles(
            data.getPoints()[0].height,
            data.getMinElevation(),
            data.getPoints()[data.getPointCount() - 1].height - data.getPoints()[0].height,
            data.getMaxElevation() - data.getMinElevation()
        );
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        CoordinatePoint point = getData().getPoints()[index];
        double gradient = point.originY;
        // A negative value is drawn at 0.0 while isValidAtIndex rejects the same index; for
        // example, -3.5 plots at 0 and counts as invalid.
        if (gradient < 0.0) {
            gradient = 0.0;
        }
        return FloatVector2.fromDoubles(point.height, gradient);
    }

    @Override
    boolean isValidAtIndex(int index) {
        double gradient = getData().getPoints()[index].originY;
        // This test and hasDataAtIndex are exact complements, so every index falls in exactly one
        // of the two.
        return gradient >= 0.0;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        double gradient = getData().getPoints()[index].originY;
        return gradient < 0.0;
    }
}
