package com.lanteza.meter;

/**
 * Axis whose range is the horizontal extent of its bounds, with values used as positions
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
        return getBounds().getRight();
    }

    @Override
    double getMin()
    {
        return getBounds().getLeft();
    }

    @Override
    double toPosition(double value)
    {
        return value;
    }
}
