package com.lanteza.meter;

/**
 * Chart series plotting cadence against startX for the samples of getSource().
 */
final class FlaggedSampleSeries extends MeasureSeries
{
    //region Initialization

    private FlaggedSampleSeries(int pathId)
    {
        super(pathId);
    }

    /**
     * Returns null when there are no points, so callers must check before use.
     */
    static FlaggedSampleSeries create(int pathId)
    {
        FlaggedSampleSeries series = new FlaggedSampleSeries(pathId);

        if(series.getPointCount() == 0)
            series = null;

        return series;
    }

    //endregion



    //region Operations

    @Override
    boolean isMissing(int itemIndex)
    {
        return !AppUtils.isValidCadence(getSource().getSamples()[itemIndex].cadence);
    }

    @Override
    Frame getBounds()
    {
        // Assumes at least one sample; create only returns series with points. The height spans
        // the min to max crank RPM.
        RevolutionStats seg = getSource();

        return Frame.of(seg.getSamples()[0].startX, seg.getMinCrankRPM(), seg.getSamples()[seg.getSampleCount() - 1].startX -
                seg.getSamples()[0].startX,  seg.getMaxCrankRPM() - seg.getMinCrankRPM());
    }

    @Override
    FloatVector2 getPoint(int itemIndex)
    {
        SampleRecord item = getSource().getSamples()[itemIndex];

        return FloatVector2.of(item.startX, item.cadence);
    }

    @Override
    boolean isValid(int itemIndex)
    {
        return AppUtils.isValidCadence(getSource().getSamples()[itemIndex].cadence);
    }

    //endregion
}
