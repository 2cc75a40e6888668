/*
 * Charts one run's elevation samples from getMetrics as points with the sample's adjustedAltitude
 * as x and its descent as y. create drops runs with no samples. bounds spans the first to last
 * sample on x and getMinClimb to getMaxClimb on y, and isValidAtIndex screens out descent values
 * that AppUtils rejects.
 */
package com.lanteza.meter;

/**
 * Chart series plotting climb against distance.
 */
final class DescentByRunTimeSeries extends MetricsSeries
{

    private DescentByRunTimeSeries(int runId)
    {
        super(runId);
    }

    static DescentByRunTimeSeries create(int runId)
    {
        // The constructor only forwards the run id; size2 then decides whether the series is
        // returned.
        final DescentByRunTimeSeries result = new DescentByRunTimeSeries(runId);
        // Returns null for a run with no samples.
        return result.size2() == 0 ? null : result;
    }

    @Override
    Frame bounds()
    {
        // Needs at least one point; distances 0 to 1000 with climb -5 to 15 give a frame at x 0, y
        // -5, width 1000, height 20.
        final RunAltitude data = getMetrics();
        return Frame.fromDoubles(
                data.getPoints()[0].adjustedAltitude,
                data.getMinClimb(),
                data.getPoints()[data.getPointCount() - 1].adjustedAltitude - data.getPoints()[0].adjustedAltitude,
                data.getMaxClimb() - data.getMinClimb());
    }

    @Override
    FloatVector2 pointAtIndex(int index)
    {
        // index is a position in getPoints and is not range-checked here.
        final ElevationSample p = getMetrics().getPoints()[index];
        return FloatVector2.of(p.adjustedAltitude, p.descent);
    }

    @Override
    boolean isValidAtIndex(int index)
    {
        // Validity depends only on descent; adjustedAltitude is never checked.
        return AppUtils.isValidValue(getMetrics().getPoints()[index].descent);
    }

    @Override
    boolean hasDataAtIndex(int index)
    {
        // This series never reports data at any index.
        return false;
    }
}
