/*
 * Chart series of cadence against startX for one path, read from a RevolutionStats source. Samples
 * with an invalid cadence count as flagged data rather than as valid points.
 */
package com.lanteza.meter;

final class FlaggedSampleSeries extends MeasureSeries
{
    //region Initialization

    private FlaggedSampleSeries(int pathId)
    {
        super(pathId);
    }

    /**
     * Returns null instead of an empty series when size2() is 0, so callers must check the result.
     */
    static FlaggedSampleSeries create(int pathId)
    {
        FlaggedSampleSeries series = new FlaggedSampleSeries(pathId);

        if(series.size2() == 0)
            series = null;

        return series;
    }

    //endregion



    //region Operations

    @Override
    boolean hasDataAtIndex(int itemIndex)
    {
        // Exact inverse of isValidAtIndex.
        return !AppUtils.isValidCadence(getSource().getSamples()[itemIndex].cadence);
    }

    @Override
    Frame bounds()
    {
        RevolutionStats seg = getSource();

        // The box spans from the first to the last sample's startX horizontally and from min to
        // max crank RPM vertically. For example, startX 10 to 70 and RPM 60 to 90 give origin (10,
        // 60) and size 60 by 30.
        return Frame.of(seg.getSamples()[0].startX, seg.getMinCrankRPM(), seg.getSamples()[seg.getSampleCount() - 1].startX -
                seg.getSamples()[0].startX,  seg.getMaxCrankRPM() - seg.getMinCrankRPM());
    }

    @Override
    FloatVector2 pointAtIndex(int itemIndex)
    {
        SampleRecord item = getSource().getSamples()[itemIndex];

        return FloatVector2.of(item.startX, item.cadence);
    }

    @Override
    boolean isValidAtIndex(int itemIndex)
    {
        return AppUtils.isValidCadence(getSource().getSamples()[itemIndex].cadence);
    }

    //endregion
}
