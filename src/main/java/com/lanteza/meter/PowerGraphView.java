/*
 * A power-over-time graph view. reset sets the view's default time and power bounds and its
 * localized labels. buildSeries attaches the left and right axes only when map styles are present.
 * The graph and metric types tell the base class which data to plot.
 */
package com.lanteza.meter;

import android.content.Context;

final class PowerGraphView extends GraphView2 {
    PowerGraphView(Context context) {
        super(context);
    }

    @Override
    void reset() {
        // The base reset runs first, so these power-specific bounds and labels replace whatever
        // defaults it set.
        super.reset();
        setLeftBound(getDefaultTimeMin());
        setRightBound(getDefaultTimeMax());
        // The smallest visible x range equals the default maximum time.
        setMinRangeX(getDefaultTimeMax());
        // The top bound takes the minimum power and the bottom bound takes the maximum power.
        setTopBound(getDefaultPowerMin());
        setBottomBound(getDefaultPowerMax());
        setMinRangeY(getDefaultPowerMinRange());
        setTitle(AppUtils.localize("GraphViewLabelPower"));
        setSubtitle(AppUtils.localize("powerMeasurePlu"));
    }

    @Override
    void buildSeries() {
        // Without map styles, both axes are cleared instead of being left from an earlier build.
        if (getMapStyles() != null) {
            HorizontalChartAxis dataSeries = new SummaryStatistic(getViewport(), 3, DistanceUnit2.None, false);
            setLeftAxis(dataSeries);
            DistanceGraph trendSeries = new DistanceGraph(getViewport(), 3, DistanceUnit2.None, false);
            setRightAxis(trendSeries);
        } else {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    @Override
    MetricGraphType getGraphType() { return MetricGraphType.PowerByTime; }

    @Override
    MetricType getMetricType() { return MetricType.Power; }
}
