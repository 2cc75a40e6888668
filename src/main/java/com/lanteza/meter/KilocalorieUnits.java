package com.lanteza.meter;

//Axis scale in kilocalories
final class KilocalorieUnits extends ShadedSeriesLayer {

    KilocalorieUnits(final Frame frame, final int width, final DistanceUnit2 axis,
                     final boolean axisForDemo) {
        super(frame, width, axis, axisForDemo);
        initialize();
    }

    @Override
    final double toPosition(final double value) {
        // Without kilojoules the value is divided by 4.1868, so a stored 4186.8 is positioned at
        // 1000.
        return AppUtils.useKilojoules ? value : value / 4.1868;
    }

    @Override
    final double getMax() {
        final double value = getRange().getMaximum();
        return AppUtils.useKilojoules ? value : value * 4.1868;
    }

    @Override
    final double getMin() {
        final double value = getRange().getMinimum();
        return AppUtils.useKilojoules ? value : value * 4.1868;
    }

}
