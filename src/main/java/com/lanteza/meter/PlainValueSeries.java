/*
 * Uses the value itself as the position, with no unit conversion, and takes its max from the
 * bounds' bottom and its min from their top.
 */
package com.lanteza.meter;

final class PlainValueSeries extends ShadedSeriesLayer
{
    PlainValueSeries(Frame frame, int numThicknessAnchorPoints, DistanceUnit2 sourceUnit, boolean hasShading)
    {
        super(frame, numThicknessAnchorPoints, sourceUnit, hasShading);

        buildLabelledTicks();
    }

    @Override
    double getMax()
    {
        return getBounds().getBottom();
    }

    @Override
    double getMin()
    {
        return getBounds().getTop();
    }

    @Override
    double toPosition(double value)
    {
        return value;
    }
}
