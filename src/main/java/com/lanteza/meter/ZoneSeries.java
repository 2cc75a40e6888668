/*
 * Plots a run's coordinate points as a data series. tryCreate returns null when the run has no
 * points. Each point's x comes from endValue and its y from startValue. Bounds span the minimum to
 * maximum longitude and latitude, and a point with either value exactly 0 counts as invalid.
 */
package com.lanteza.meter;

final class ZoneSeries extends RunDataSeries
{
    static ZoneSeries tryCreate(int runId)
    {
        final ZoneSeries data = new ZoneSeries(runId);
        return (data.size2() == 0) ? null : data;
    }

    private ZoneSeries(int runId)
    {
        super(runId);
    }

    @Override
    boolean hasDataAtIndex(int index)
    {
        return getData().getPoints()[index].flipped;
    }

    @Override
    Frame bounds()
    {
        final ElevationData data = getData();
        // Origin is (min longitude, min latitude), and the size is each maximum minus its minimum.
        return Frame.fromDoubles(data.getMinLongitude(), data.getMinLatitude(), data.getMaxLongitude() - data.getMinLongitude(), data.getMaxLatitude() - data.getMinLatitude());
    }

    @Override
    FloatVector2 pointAtIndex(int index)
    {
        final CoordinatePoint coordinate = getData().getPoints()[index];
        return FloatVector2.fromDoubles(coordinate.endValue, coordinate.startValue);
    }

    @Override
    boolean isValidAtIndex(int index)
    {
        final ElevationData data = getData();
        // A point is invalid if either coordinate equals exactly 0.0.
        return data.getPoints()[index].endValue != 0.0 && data.getPoints()[index].startValue != 0.0;
    }
}
