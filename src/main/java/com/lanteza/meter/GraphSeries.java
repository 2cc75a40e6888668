/*
 * Presents one run's points as a graph series: x is each point's scale, y its originX, and a
 * negative originX is clamped to 0 when plotted.
 */
package com.lanteza.meter;

final class GraphSeries extends RunDataSeries {
    private GraphSeries(int runId) {
        super(runId);
    }

    static GraphSeries createIfNonEmpty(int runId) {
        GraphSeries series = new GraphSeries(runId);
        // Returns null rather than a series with no points.
        return series.size2() != 0 ? series : null;
    }

    @Override
    boolean hasDataAtIndex(int i) {
        return getData().getPoints()[i].originX < 0.0d;
    }

    @Override
    Frame bounds() {
        ElevationData data = getData();
        // E.g. scales 0 to 5000 and speeds 2 to 6 give origin (0, 2) and size 5000 by 4.
        return Frame.fromDoubles(data.getPoints()[0].scale, data.getMinSpeed(), data.getPoints()[data.getPointCount() - 1].scale - data.getPoints()[0].scale, data.getMaxSpeed() - data.getMinSpeed());
    }

    @Override
    FloatVector2 pointAtIndex(int i) {
        CoordinatePoint point = getData().getPoints()[i];
        double y = point.originX;
        if (y < 0.0d) {
            y = 0.0d;
        }
        return FloatVector2.fromDoubles(point.scale, y);
    }

    @Override
    boolean isValidAtIndex(int i) {
        return getData().getPoints()[i].originX >= 0.0d;
    }
}
