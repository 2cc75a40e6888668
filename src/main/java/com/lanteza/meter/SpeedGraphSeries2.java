/*
 * Shaded axis layer whose range runs from the frame's top to its bottom, and which maps values to
 * positions unchanged. Labelled ticks are built right after the base constructor has stored the
 * frame.
 */
package com.lanteza.meter;

final class SpeedGraphSeries2 extends ShadedSeriesLayer {

    SpeedGraphSeries2(
            final Frame bounds,
            final int size,
            final DistanceUnit2 type,
            final boolean top) {
        super(bounds, size, type, top);
        buildLabelledTicks();
    }

    @Override
    double getMin() {
        return getBounds().getTop();
    }

    @Override
    double getMax() {
        return getBounds().getBottom();
    }

    @Override
    double toPosition(final double value) {
        return value;
    }
}
