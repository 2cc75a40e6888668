/*
 * Chart series for one path that plots each sample's distance, scaled to display units, against
 * cumulativeClimb. Samples whose distance is negative are treated as flagged data.
 */
package com.lanteza.meter;

final class NegativeValueSeries extends ChartSeriesBase
{
    //region Initialization

    private NegativeValueSeries(int pathId)
    {
        super(pathId);
    }

    /**
     * Null when size2() is 0.
     */
    static NegativeValueSeries create(int pathId)
    {
        NegativeValueSeries series = new NegativeValueSeries(pathId);

        if(series.size2() == 0)
            series = null;

        return series;
    }

    //endregion



    //region Operations

    @Override
    boolean hasDataAtIndex(int itemIndex)
    {
        // True only for negative distances. NaN is neither flagged nor valid, since every
        // comparison with NaN is false.
        return getSource().getSamples()[itemIndex].distance < 0;
    }

    @Override
    Frame bounds()
    {
        StepRunData seg = getSource();

        // Horizontal span runs from the first to the last cumulativeClimb, with getCount5() giving
        // the last index. Vertical span runs from the scaled minimum to the scaled maximum
        // distance.
        return Frame.fromDoubles(seg.getSamples()[0].cumulativeClimb, seg.getMinDistanceScaled(), seg.getSamples()[seg.getCount5() - 1].cumulativeClimb -
                        seg.getSamples()[0].cumulativeClimb,  seg.getMaxDistanceScaled() - seg.getMinDistanceScaled());
    }

    @Override
    FloatVector2 pointAtIndex(int itemIndex)
    {
        AltitudeSample item = getSource().getSamples()[itemIndex];
        double distance = item.distance;

        // Written as !(distance >= 0) so that NaN as well as negative values plot at 0. Only
        // non-negative values are converted.
        if(!(distance >= 0))
            distance = 0;

        else
            distance = AppUtils.toDisplayUnits(distance);

        return FloatVector2.fromDoubles(item.cumulativeClimb, distance);
    }

    @Override
    boolean isValidAtIndex(int itemIndex)
    {
        return getSource().getSamples()[itemIndex].distance >= 0;
    }

    //endregion
}
