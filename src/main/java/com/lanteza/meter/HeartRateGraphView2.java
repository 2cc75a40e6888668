/*
 * Heart-rate graph plotted against run time. buildSeries creates left and right axes only when map
 * styles are present and otherwise clears both, and reset restores the default time and heart-rate
 * bounds, minimum ranges and localized labels after the superclass reset.
 */
package com.lanteza.meter;

import android.content.Context;

final class HeartRateGraphView2 extends GraphView2 {
    HeartRateGraphView2(Context context) {
        super(context);
    }

    @Override
    void buildSeries() {
        if (getMapStyles() != null) {
            // Both axes use scale 3, no distance unit and switched set to false, and both copy the
            // view's highlight state.
            HorizontalChartAxis series = new SummaryStatistic(
                getViewport(),
                3,
                DistanceUnit2.None,
                false
            );
            series.setSelected(isHighlighted());
            setLeftAxis(series);
            DirectMeasure rightSeries = new DirectMeasure(
                getViewport(),
                3,
                DistanceUnit2.None,
                false
            );
            rightSeries.setSelected(isHighlighted());
            setRightAxis(rightSeries);
        }
        else {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.HeartRateByRunTime;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.HeartRate;
    }

    @Override
    void reset() {
        super.reset();
        // The minimum x range is set to the default time maximum, and the top bound takes the
        // heart-rate minimum while the bottom bound takes the maximum.
        setLeftBound(getDefaultTimeMin());
        setRightBound(getDefaultTimeMax());
        setMinRangeX(getDefaultTimeMax());
        setTopBound(getDefaultHeartRateMin());
        setBottomBound(getDefaultHeartRateMax());
        setMinRangeY(getDefaultHeartRateMinRange());
        setTitle(AppUtils.localize("GraphViewLabelHeartRate"));
        setSubtitle(AppUtils.localize("heartRateMeasurePlu"));
    }
}
