package com.lanteza.meter;

/**
 * Series of each sample's distance over cumulativeClimb; a negative distance marks a missing
 * sample.
 */
final class NegativeValueSeries extends ChartSeriesBase
{
    //region Initialization

    private NegativeValueSeries(int pathId)
    {
        super(pathId);
    }

    /**
     * Returns null when there are no points.
     */
    static NegativeValueSeries create(int pathId)
    {
        NegativeValueSeries series = new NegativeValueSeries(pathId);

        if(series.getPointCount() == 0)
            series = null;

        return series;
    }

    //endregion



    //region Operations

    @Override
    boolean isMissing(int itemIndex)
    {
        return getRunData().getSamples()[itemIndex].distance < 0;
    }

    @Override
    Frame getBounds()
    {
        StepRunData seg = getRunData();

        return Frame.fromDoubles(seg.getSamples()[0].cumulativeClimb, seg.getMinDistanceScaled(), seg.getSamples()[seg.getSampleCount() - 1].cumulativeClimb -
                        seg.getSamples()[0].cumulativeClimb,  seg.getMaxDistanceScaled() - seg.getMinDistanceScaled());
    }

    @Override
    FloatVector2 getPoint(int itemIndex)
    {
        AltitudeSample item = getRunData().getSamples()[itemIndex];
        double distance = item.distance;

        // The negated comparison sends both negative and NaN distances to 0. Only valid values
        // pass through toDisplayUnits.
        if(!(distance >= 0))
            distance = 0;

        else
            distance = AppUtils.toDisplayUnits(distance);

        return FloatVector2.fromDoubles(item.cumulativeClimb, distance);
    }

    @Override
    boolean isValid(int itemIndex)
    {
        return getRunData().getSamples()[itemIndex].distance >= 0;
    }

    //endregion
}
