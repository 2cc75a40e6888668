/*
 * Converts axis values by the 4.1868 factor when AppUtils.useCalories is set, and passes them
 * through unchanged otherwise.
 */
package com.lanteza.meter;

//Axis scale in kilocalories
final class KilocalorieUnits extends ShadedSeriesLayer {

    KilocalorieUnits(final Frame frame, final int width, final DistanceUnit2 axis,
                     final boolean axisForDemo) {
        super(frame, width, axis, axisForDemo);
        buildLabelledTicks();
    }

    @Override
    final double toPosition(final double value) {
        // toPosition divides while the bounds multiply, so 418.68 maps to position 100 and a
        // bounds edge of 100 reads as 418.68.
        return !AppUtils.useCalories ? value : value / 4.1868;
    }

    @Override
    final double getMax() {
        // getMax reads the bottom of the bounds frame and getMin reads the top.
        final double value = getBounds().getBottom();
        return !AppUtils.useCalories ? value : value * 4.1868;
    }

    @Override
    final double getMin() {
        final double value = getBounds().getTop();
        return !AppUtils.useCalories ? value : value * 4.1868;
    }

}
