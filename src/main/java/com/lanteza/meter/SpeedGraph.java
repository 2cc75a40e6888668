package com.lanteza.meter;

/**
 * Speed values are plotted unscaled, and the range comes straight from the series statistics.
 */
final class SpeedGraph extends ShadedSeriesLayer {
    SpeedGraph(Frame drawBounds, int sequenceId, DistanceUnit unit, boolean selected) {
        super(drawBounds, sequenceId, unit, selected);
        initPaints();
    }

    @Override
    double scaleValue(double value) {
        return value;
    }

    @Override
    double getMaxValue() {
        return getStats().getMaximum();
    }

    @Override
    double getMinValue() {
        return getStats().getMinimum();
    }
}
