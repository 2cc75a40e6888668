/*
 * Horizontal chart axis whose positions and bounds are expressed in the axis's scaled unit, using
 * AppUtils.scaleValue with the axis scale.
 */
package com.lanteza.meter;

final class ConvertedGraphView extends HorizontalChartAxis {

    @Override
    double toPosition(double value) {
        // Divides by the scaled size of one unit, turning a scaled value back into an axis
        // position.
        return value / AppUtils.scaleValue(getScale(), 1.0);
    }

    ConvertedGraphView(Frame frame, int scale, DistanceUnit2 defaultUnit, boolean switched) {
        super(frame, scale, defaultUnit, switched);
        // Ticks are built only after the superclass has stored the frame, scale and unit.
        buildLabelledTicks();
    }

    @Override
    double getMax() {
        return AppUtils.scaleValue(getScale(), getBounds().getRight());
    }

    @Override
    double getMin() {
        return AppUtils.scaleValue(getScale(), getBounds().getLeft());
    }


}
