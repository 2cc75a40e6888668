/*
 * Charts StepRunData samples with cumulativeClimb on x and descent, converted for display, on y. A
 * negative descent marks a missing value: isValidAtIndex rejects it, hasDataAtIndex reports it,
 * and pointAtIndex plots 0 in its place. createOrNull returns null for an empty series. bounds
 * spans the first to last x value horizontally and the scaled min-to-max speed vertically.
 */
package com.lanteza.meter;

final class SpeedSeries7 extends ChartSeriesBase
{
    private SpeedSeries7(int id)
    {
        super(id);
    }

    static SpeedSeries7 createOrNull(int id)
    {
        SpeedSeries7 series = new SpeedSeries7(id);
        return series.size2() == 0 ? null : series;
    }

    @Override
    boolean hasDataAtIndex(int index)
    {
        return getSource().getSamples()[index].descent < 0;
    }

    @Override
    Frame bounds()
    {
        StepRunData data = getSource();

        return Frame.fromDoubles
        (
            data.getSamples()[0].cumulativeClimb,
            data.getMinSpeedScaled(),
            data.getSamples()[data.getCount5() - 1].cumulativeClimb - data.getSamples()[0].cumulativeClimb,
            data.getMaxSpeedScaled() - data.getMinSpeedScaled()
        );
    }

    @Override
    FloatVector2 pointAtIndex(int index)
    {
        AltitudeSample sample = getSource().getSamples()[index];
        // The 0 substitute keeps the point finite, but the validity check still marks it as a gap.
        double cumulativeClimb = sample.descent >= 0 ? AppUtils.toDisplayValue(sample.descent) : 0.0;
        return FloatVector2.fromDoubles(sample.cumulativeClimb, cumulativeClimb);
    }

    @Override
    boolean isValidAtIndex(int index)
    {
        return getSource().getSamples()[index].descent >= 0;
    }
}
