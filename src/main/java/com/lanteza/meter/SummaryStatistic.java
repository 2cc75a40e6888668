package com.lanteza.meter;

/**
 * Axis whose range is the series' own minimum and maximum, with values used as positions
 * unchanged.
 */
final class SummaryStatistic extends HorizontalChartAxis
{
    SummaryStatistic(Frame providerFrame, int signature, DistanceUnit2 distanceScale, boolean isForShowType)
    {
        super(providerFrame, signature, distanceScale, isForShowType);
        // Ticks are built after the superclass constructor so that the overridden range methods
        // are used.
        buildTicks();
    }

    @Override
    double getMax()
    {
        return getSeries().getMaxValue();
    }

    @Override
    double getMin()
    {
        return getSeries().getMinValue();
    }

    @Override
    double toPosition(double value)
    {
        return value;
    }
}
