package com.lanteza.meter;

final class SpeedSeries5 extends MetricsSeries
{
    private SpeedSeries5(int runID)
    {
        super(runID);
    }

    static SpeedSeries5 create(int runID)
    {
        SpeedSeries5 series = new SpeedSeries5(runID);
        // Returns null for an empty series, which protects bounds from indexing an empty point
        // array.
        return series.size2() == 0 ? null : series;
    }

    @Override
    Frame bounds()
    {
        RunAltitude series = getMetrics();
        // The width is the distance span from the first to the last sample. For example distances
        // 2.0 to 7.5 give a width of 5.5.
        return (Frame.fromDoubles(series.getPoints()[0].cumulativeClimb,
                series.getMinClimb(),
                series.getPoints()[series.getPointCount()-1].cumulativeClimb -
                series.getPoints()[0].cumulativeClimb,
                series.getMaxClimb() - series.getMinClimb()));
    }

    @Override
    boolean hasDataAtIndex(int index)
    {
        // This series never reports gap data at any index.
        return false;
    }

    @Override
    FloatVector2 pointAtIndex(int index)
    {
        ElevationSample point = getMetrics().getPoints()[index];
        return FloatVector2.of(point.cumulativeClimb, point.descent);
    }

    @Override
    boolean isValidAtIndex(int index)
    {
        return AppUtils.isAltitudeSet(getMetrics().getPoints()[index].descent);
    }
}
