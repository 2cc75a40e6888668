package com.lanteza.meter;

/**
 * Series of cadence against startY taken from the source's samples.
 */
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
        // True exactly where the cadence is not valid, the opposite of isValidAtIndex.
        return !AppUtils.isValidCadence(getSource().getSamples()[index].cadence);
    }

    /**
     * Assumes at least one sample; the height spans the source's min to max crank RPM.
     */
    @Override
    Frame bounds()
    {
        RevolutionStats stats = getSource();
        SensorSample firstPoint = stats.getSamples()[0];
        SensorSample lastPoint = stats.getSamples()[stats.getSampleCount() - 1];

        return Frame.of(firstPoint.startY, stats.getMinCrankRPM(), lastPoint.startY - firstPoint.startY, stats.getMaxCrankRPM() - stats.getMinCrankRPM());
    }

    @Override
    FloatVector2 pointAtIndex(int index)
    {
        RevolutionStats stats = getSource();
        SensorSample s = stats.getSamples()[index];
        return FloatVector2.of(s.startY, s.cadence);
    }

    @Override
    boolean isValidAtIndex(int index)
    {
        return AppUtils.isValidCadence(getSource().getSamples()[index].cadence);
    }
}
