/*
 * Exposes a run's RunAltitude points as a chart series of time against each point's distance
 * field. createOrNull returns null when the series is empty. bounds spans first-to-last point time
 * horizontally and min-to-max distance vertically.
 */
package com.lanteza.meter;

final class ElevationSeries7 extends MetricsSeries
{
    private ElevationSeries7(int id)
    {
        super(id);
    }

    static ElevationSeries7 createOrNull(int id)
    {
        ElevationSeries7 series = new ElevationSeries7(id);
        return series.size2() == 0 ? null : series;
    }

    @Override
    Frame bounds()
    {
        RunAltitude data = getMetrics();
        return Frame.fromDoubles(data.getPoints()[0].time, data.getMinDistance(),
            data.getPoints()[data.getPointCount() - 1].time - data.getPoints()[0].time,
            data.getMaxDistance() - data.getMinDistance());
    }

    @Override
    FloatVector2 pointAtIndex(int index)
    {
        ElevationSample point = getMetrics().getPoints()[index];
        return FloatVector2.of(point.time, point.distance);
    }

    @Override
    boolean isValidAtIndex(int index)
    {
        // A point is plotted only when AppUtils.isValidValue accepts its distance.
        return AppUtils.isValidValue(getMetrics().getPoints()[index].distance);
    }

    @Override
    boolean hasDataAtIndex(int index)
    {
        // This series reports no index as having data.
        return false;
    }
}
