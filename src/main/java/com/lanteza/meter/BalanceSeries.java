/*
 * Adapts a run's data into a graph series, plotting each point's height on x and its spacing on y;
 * negative spacing marks a point as not valid.
 */
package com.lanteza.meter;

final class BalanceSeries extends RunDataSeries {
    private BalanceSeries(int runId) {
        super(runId);
    }

    /**
     * Returns null when the series is empty, so callers must check the result before use.
     */
    static BalanceSeries create(int runId) {
        BalanceSeries balanceSeries = new BalanceSeries(runId);
        if (balanceSeries.size2() == 0) {
            return null;
        }
        return balanceSeries;
    }

    @Override
    Frame bounds() {
        ElevationData data = getData();
        // The frame starts at the first point's height and the minimum power, and spans to the
        // last point's height and the maximum power. For example, heights 0 to 600 with power 40
        // to 60 give origin (0, 40) and size 600 × 20.
        return Frame.fromDoubles(data.getPoints()[0].height, data.getMinPower(), data.getPoints()[data.getPointCount() - 1].height - data.getPoints()[0].height, data.getMaxPower() - data.getMinPower());
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        CoordinatePoint point = getData().getPoints()[index];
        double d = point.spacing;
        // Negative spacing is drawn at 0.
        if (d < 0.0d) {
            d = 0.0d;
        }
        return FloatVector2.fromDoubles(point.height, d);
    }

    @Override
    boolean hasDataAtIndex(int index) {
        // True exactly when isValidAtIndex is false for the same index.
        return getData().getPoints()[index].spacing < 0.0d;
    }

    @Override
    boolean isValidAtIndex(int index) {
        return getData().getPoints()[index].spacing >= 0.0d;
    }
}
