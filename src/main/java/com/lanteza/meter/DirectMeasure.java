/*
 * A shaded series layer whose positions equal the raw values, with its range read from the frame
 * bounds: the bottom as maximum and the top as minimum.
 */
package com.lanteza.meter;

final class DirectMeasure extends ShadedSeriesLayer
{
    // ============================================================================

    DirectMeasure(Frame frame, int seriesIndex, DistanceUnit2 unit, boolean showAxis)
    {
        super(frame, seriesIndex, unit, showAxis);

        // Labelled ticks are built only after the base constructor has taken the frame, series and
        // unit.
        buildLabelledTicks();
    }

    @Override
    double getMax()
    {
        double maxValue = getBounds().getBottom();
        return maxValue;
    }

    @Override
    double getMin()
    {
        double minValue = getBounds().getTop();
        return minValue;
    }

    @Override
    double toPosition(double value)
    {
        return value;
    }

    // ============================================================================

}
