/*
 * Chart series of sample records with startY on x and cadence on y, where a point counts as valid
 * only when AppUtils.isValidCadence accepts its cadence. The nested AltitudeByDistance plots each
 * point's height against its originY converted by AppUtils.convertElevation, and a negative
 * originY marks a gap. Both factories return null instead of an instance whose size2() is 0, so
 * callers must handle a missing series.
 */
package com.lanteza.meter;

final class ElevationSeries extends MeasureSeries
{
    private ElevationSeries(int runId)
    {
        super(runId);
    }

    static ElevationSeries create(int runId)
    {
        ElevationSeries result = new ElevationSeries(runId);

        return (result.size2() == 0) ? null : result;
    }

    @Override
    boolean hasDataAtIndex(int index)
    {
        return !AppUtils.isValidCadence(getSource().getSamples()[index].cadence);
    }

    @Override
    Frame bounds()
    {
        RevolutionStats stats = getSource();
        SampleRecord firstPoint = stats.getSamples()[0];
        SampleRecord lastPoint = stats.getSamples()[stats.getSampleCount() - 1];

        // Spans x from the first to the last startY and y from the minimum to the maximum crank
        // RPM; for example, startY values of 10 and 70 give a width of 60.
        return Frame.of(firstPoint.startY, stats.getMinCrankRPM(), lastPoint.startY - firstPoint.startY, stats.getMaxCrankRPM() - stats.getMinCrankRPM());
    }

    @Override
    FloatVector2 pointAtIndex(int index)
    {
        RevolutionStats stats = getSource();
        SampleRecord s = stats.getSamples()[index];
        return FloatVector2.of(s.startY, s.cadence);
    }

    @Override
    boolean isValidAtIndex(int index)
    {
        return AppUtils.isValidCadence(getSource().getSamples()[index].cadence);
    }

    /**
     * Same pattern as the outer series, but it reads elevation points from RunDataSeries data
     * instead of revolution stats.
     */
    static final class AltitudeByDistance extends RunDataSeries
    {
        private AltitudeByDistance(int runID)
        {
            super(runID);
        }

        static AltitudeByDistance create(int runID)
        {
            var elevationSeries = new AltitudeByDistance(runID);

            if (elevationSeries.size2() == 0)
            {
                return null;
            }

            return elevationSeries;
        }

        @Override
        boolean hasDataAtIndex(int index)
        {
            return getData().getPoints()[index].originY < 0;
        }

        @Override
        Frame bounds()
        {
            var data = getData();

            return Frame.fromDoubles(
                data.getPoints()[0].height,
                data.getMinElevation(),
                data.getPoints()[data.getPointCount() - 1].height - data.getPoints()[0].height,
                data.getMaxElevation() - data.getMinElevation());
        }

        @Override
        FloatVector2 pointAtIndex(int index)
        {
            var altitudeInfo = getData().getPoints()[index];
            var value = altitudeInfo.originY;

            // A gap still gets a y of 0 so the point can be built, while isValidAtIndex reports it
            // as invalid.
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
        boolean isValidAtIndex(int index)
        {
            return getData().getPoints()[index].originY >= 0;
        }
    }
}
