/*
 * Energy chart series whose plotted values and axis bounds follow the global useCalories switch.
 * Its labelled ticks are built once, in the constructor.
 */
package com.lanteza.meter;

final class CalorieSeries extends ShadedSeriesLayer {
    CalorieSeries(Frame frame, int i, DistanceUnit2 unitType, boolean z) {
        super(frame, i, unitType, z);
        buildLabelledTicks();
    }

    // Values are stored in kilocalories; 4.1868 converts to kilojoules.
    @Override
    double toPosition(double y) {
        return AppUtils.useCalories ? y : y / 4.1868d;
    }

    @Override
    double getMax() {
        // getMax reads the bounds' bottom and getMin reads their top. Outside calorie mode each is
        // multiplied by 4.1868, the inverse of toPosition, so a bound of 500 becomes 2093.4.
        double max = getBounds().getBottom();
        return AppUtils.useCalories ? max : 4.1868d * max;
    }

    @Override
    double getMin() {
        double min = getBounds().getTop();
        return AppUtils.useCalories ? min : 4.1868d * min;
    }
}
