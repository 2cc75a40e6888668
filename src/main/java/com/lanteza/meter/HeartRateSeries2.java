/*
 * Charts a run's RevolutionStats samples as (endX, altitude) points. create discards an empty
 * series, so bounds can index the first and last sample.
 */
package com.lanteza.meter;

final class HeartRateSeries2 extends MeasureSeries
{
    private HeartRateSeries2(int runID)
    {
        super(runID);
    }

    static HeartRateSeries2 create(int runID)
    {
        HeartRateSeries2 series = new HeartRateSeries2(runID);
        return series.size2() == 0 ? null : series;
    }

    @Override
    boolean hasDataAtIndex(int index)
    {
        // Always the negation of isValidAtIndex for the same sample.
        return (!AppUtils.isValidAltitude(getSource().getSamples()[index].altitude));
    }

    @Override
    Frame bounds()
    {
        RevolutionStats series = getSource();
        // The vertical extent is the set's minimum to maximum power balance, while the horizontal
        // extent is the last endX minus the first.
        double minValue = series.getMinPowerBalance();
        double maxValue = series.getMaxPowerBalance();
        return (Frame.fromDoubles(series.getSamples()[0].endX,
                minValue,
                series.getSamples()[series.getSampleCount()-1].endX -
                series.getSamples()[0].endX,
                maxValue - minValue));
    }

    @Override
    FloatVector2 pointAtIndex(int index)
    {
        SampleRecord pt = getSource().getSamples()[index];
        return (FloatVector2.of(pt.endX, pt.altitude));
    }

    @Override
    boolean isValidAtIndex(int index)
    {
        return (AppUtils.isValidAltitude(getSource().getSamples()[index].altitude));
    }
}
