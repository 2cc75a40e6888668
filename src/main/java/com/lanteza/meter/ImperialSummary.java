/*
 * A series layer whose range and positions are converted with AppUtils.fromMetric whenever the
 * app's distance measure is not metric, and left unchanged otherwise. The maximum comes from the
 * bounds' bottom and the minimum from their top. Ticks are built once, right after the base
 * constructor runs.
 */
package com.lanteza.meter;

final class ImperialSummary
    extends ShadedSeriesLayer
{
    
    ImperialSummary(Frame frame, int drawableRes, DistanceUnit2 seriesKind, boolean secondary) {
        super(frame, drawableRes, seriesKind, secondary);
        buildLabelledTicks();
    }
    
    @Override
    double getMax() {
        double max = getBounds().getBottom();
        return !AppUtils.isMetric(AppUtils.distanceMeasure) ? AppUtils.fromMetric(max) : max;
    }
    
    @Override
    double getMin() {
        double min = getBounds().getTop();
        return !AppUtils.isMetric(AppUtils.distanceMeasure) ? AppUtils.fromMetric(min) : min;
    }
    
    @Override
    double toPosition(double value) {
        return !AppUtils.isMetric(AppUtils.distanceMeasure) ? AppUtils.fromMetric(value) : value;
    }
    
}
