/*
 * Plots a run's speed against the width value of each point, reading everything from the
 * ElevationData that getData returns. A point counts as valid when its originX is zero or more.
 * pointAtIndex converts that value with AppUtils.convertSpeed and plots 0 for any other point.
 */
package com.lanteza.meter;

final class BikeSpeedRun extends RunDataSeries {

    private BikeSpeedRun(int runID) {
        super(runID);
    }

    static BikeSpeedRun load(int runID) {
        BikeSpeedRun s = new BikeSpeedRun(runID);
        // Returns null instead of an empty series, so callers must check for null when size2
        // reports no data.
        return (s.size2() == 0) ? null : s;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        ElevationData data = getData();
        // True exactly when isValidAtIndex is false for the same point.
        return data.getPoints()[index].originX < 0.0;
    }

    @Override
    Frame bounds() {
        ElevationData data = getData();
        return Frame.fromDoubles(
                data.getPoints()[0].width,
                data.getMinSpeedMetric(),
                data.getPoints()[data.getPointCount() - 1].width -
                        data.getPoints()[0].width,
                data.getMaxSpeedMetric() - data.getMinSpeedMetric());
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        ElevationData data = getData();
        CoordinatePoint pt = data.getPoints()[index];
        return FloatVector2.fromDoubles(pt.width,
                (pt.originX >= 0.0) ? AppUtils.convertSpeed(
                        pt.originX) : 0.0);
    }

    @Override
    boolean isValidAtIndex(int index) {
        ElevationData data = getData();
        return data.getPoints()[index].originX >= 0.0;
    }

}
