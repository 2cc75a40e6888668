package com.lanteza.meter;

/**
 * Series of each sample's width over startX; a negative width marks a missing sample.
 */
final class NonNegativeSeries extends MeasureSeries
{
    //region Initialization

    private NonNegativeSeries(int pathId)
    {
        super(pathId);
    }

    /**
     * Returns null when there are no points.
     */
    static NonNegativeSeries create(int pathId)
    {
        NonNegativeSeries series = new NonNegativeSeries(pathId);

        if(series.size2() == 0)
            series = null;

        return series;
    }

    //endregion



    //region Operations

    @Override
    boolean hasDataAtIndex(int itemIndex)
    {
        return getSource().getSamples()[itemIndex].width < 0;
    }

    @Override
    Frame bounds()
    {
        RevolutionStats seg = getSource();

        return Frame.fromDoubles(seg.getSamples()[0].startX, seg.getMinSpeedMetric(), seg.getSamples()[seg.getSampleCount() - 1].startX -
                        seg.getSamples()[0].startX,  seg.getMaxSpeedMetric() - seg.getMinSpeedMetric());
    }

    @Override
    FloatVector2 pointAtIndex(int itemIndex)
    {
        SampleRecord sample = getSource().getSamples()[itemIndex];
        double width = sample.width;

        // The negated comparison also catches NaN, which then plots as 0 with no unit conversion.
        if(!(width >= 0))
            width = 0;

        else
            width = AppUtils.toDisplayUnits(width);

        return FloatVector2.fromDoubles(sample.startX, width);
    }

    @Override
    boolean isValidAtIndex(int itemIndex)
    {
        return getSource().getSamples()[itemIndex].width >= 0;
    }

    //endregion
}
