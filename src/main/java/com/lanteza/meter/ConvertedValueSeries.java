/*
 * Positions a value by dividing it by the converted size of one scale unit, and takes its max and
 * min from the bounds' bottom and top after conversion. If 1.0 converts to 2.0, a value of 10 sits
 * at 5.
 */
package com.lanteza.meter;

final class ConvertedValueSeries extends ShadedSeriesLayer
{
    ConvertedValueSeries(Frame frame, int numThicknessAnchorPoints, DistanceUnit2 sourceUnit, boolean hasShading)
    {
        super(frame, numThicknessAnchorPoints, sourceUnit, hasShading);

        buildLabelledTicks();
    }

    @Override
    double toPosition(double value)
    {
        return value / AppUtils.convertDistance(getScale(), 1.0);
    }

    @Override
    double getMax()
    {
        return AppUtils.convertDistance(getScale(), getBounds().getBottom());
    }

    @Override
    double getMin()
    {
        return AppUtils.convertDistance(getScale(), getBounds().getTop());
    }
}
