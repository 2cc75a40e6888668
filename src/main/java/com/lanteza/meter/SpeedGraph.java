package com.lanteza.meter;

/**
 * Speed values are plotted unscaled, and the range comes straight from the bounds.
 */
final class SpeedGraph extends ShadedSeriesLayer {
    SpeedGraph(Frame drawBounds, int sequenceId, DistanceUnit2 unit, boolean selected) {
        super(drawBounds, sequenceId, unit, selected);
        buildLabelledTicks();
    }

    @Override
    double toPosition(double value) {
        return value;
    }

    @Override
    double getMax() {
        return getBounds().getBottom();
    }

    @Override
    double getMin() {
        return getBounds().getTop();
    }
}
