package com.lanteza.meter;

/**
 * Chart series of a run's altitude points; a negative originY marks a point with no valid
 * altitude.
 */
final class ElevationSeries extends RunDataSeries
{
    private ElevationSeries(int runID)
    {
        super(runID);
    }

    static ElevationSeries create(int runID)
    {
        var elevationSeries = new ElevationSeries(runID);

        // An empty series is reported as null so callers can skip charting the run.
        if (elevationSeries.size() == 0)
        {
            return null;
        }

        return elevationSeries;
    }

    @Override
    boolean isNegativeAt(int index)
    {
        return getData().getPoints()[index].originY < 0;
    }

    @Override
    Frame getBounds()
    {
        var data = getData();

        // Bounds span x from the first to the last point's height and y from min to max altitude;
        // e.g. heights 2 to 10 give x 2 and width 8.
        return Frame.fromDoubles(
            data.getPoints()[0].height,
            data.getMinAltitude(),
            data.getPoints()[data.getPointCount() - 1].height - data.getPoints()[0].height,
            data.getMaxAltitude() - data.getMinAltitude());
    }

    @Override
    FloatVector2 getPoint(int index)
    {
        var altitudeInfo = getData().getPoints()[index];
        var value = altitudeInfo.originY;

        // Negative readings are plotted at 0 rather than converted.
        if (value >= 0)
        {
            value = AppUtils.convertElevation(value);
        }
        else
        {
            value = 0;
        }

        return FloatVector2.fromDoubles(altitudeInfo.height, value);
    }

    @Override
    boolean isNonNegativeAt(int index)
    {
        return getData().getPoints()[index].originY >= 0;
    }
}
