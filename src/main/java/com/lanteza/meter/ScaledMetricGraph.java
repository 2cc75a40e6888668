/*
 * A shaded series layer that scales its values with AppUtils.convertDistance at the layer's scale.
 */
package com.lanteza.meter;

final class ScaledMetricGraph extends ShadedSeriesLayer {
    ScaledMetricGraph(final Frame frame, final int maxPoints, final DistanceUnit2 unit, final boolean ignoreStopped) {
        super(frame, maxPoints, unit, ignoreStopped);

        buildLabelledTicks();
    }

    @Override
    final double toPosition(final double value) {
        // Values are divided by the converted size of one unit, so if that size is 2.0, a value of
        // 10 maps to 5.
        return value / AppUtils.convertDistance(getScale(), 1.0);
    }

    @Override
    final double getMax() {
        return AppUtils.convertDistance(getScale(), getBounds().getBottom());
    }

    @Override
    final double getMin() {
        return AppUtils.convertDistance(getScale(), getBounds().getTop());
    }
}
