/*
 * Presents a run's altitude samples as a plotted series of adjusted altitude against distance;
 * create returns null when size2 reports no samples.
 */
package com.lanteza.meter;

final class TrackRoute extends MetricsSeries {
    private TrackRoute(int runId) {
        super(runId);
    }

    static TrackRoute create(int runId) {
        TrackRoute metrics = new TrackRoute(runId);
        return metrics.size2() == 0 ? null : metrics;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        return false;
    }
    
    @Override
    boolean isValidAtIndex(int index) {
        // A sample counts as valid only when its distance passes isValidValue.
        return AppUtils.isValidValue(getMetrics().getPoints()[index].distance);
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        ElevationSample point = getMetrics().getPoints()[index];
        return FloatVector2.of(point.adjustedAltitude, point.distance);
    }

    @Override
    Frame bounds() {
        RunAltitude routeMetrics = getMetrics();
        // x and width come from the adjusted altitude of the first and last samples; for example,
        // values of 10 and 40 give an x of 10 and a width of 30. y spans from the minimum to the
        // maximum distance.
        double x = routeMetrics.getPoints()[0].adjustedAltitude;
        double y = routeMetrics.getMinDistance();
        double width = routeMetrics.getPoints()[routeMetrics.getPointCount() - 1].adjustedAltitude - routeMetrics.getPoints()[0].adjustedAltitude;
        double height = routeMetrics.getMaxDistance() - routeMetrics.getMinDistance();
        return Frame.fromDoubles(x, y, width, height);
    }
}
