package com.lanteza.meter;

import android.content.Context;

/**
 * Plots temperature over run time. reset sets default time and temperature bounds, the title and a
 * unit subtitle, and buildSeries adds left and right axes only when map styles exist, removing
 * both otherwise.
 */
final class TemperatureGraph extends GraphView2 {

    TemperatureGraph(Context ctx) {
        super(ctx);
    }

    @Override
    void buildSeries() {
        if (getMapStyles() != null) {
            final DistanceUnit2 none = DistanceUnit2.None;
            // Both axes take 3 and no distance unit, and follow the graph's highlight state.
            HorizontalChartAxis statisticSeries = new SummaryStatistic(getViewport(), 3, none, false);
            statisticSeries.setSelected(isHighlighted());
            setLeftAxis(statisticSeries);
            final ImperialSummary summarySeries = new ImperialSummary(getViewport(), 3, none, false);
            summarySeries.setSelected(isHighlighted());
            setRightAxis(summarySeries);
        } else {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.TemperatureByRunTime;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.Temperature;
    }

    @Override
    void reset() {
        super.reset();
        setLeftBound(getDefaultTimeMin());
        setRightBound(getDefaultTimeMax());
        setMinRangeX(getDefaultTimeMax());
        // The top bound takes the minimum and the bottom bound the maximum.
        setTopBound(getDefaultTemperatureMin());
        setBottomBound(getDefaultTemperatureMax());
        setTitle(AppUtils.localize("GraphViewLabelTemperature"));
        // The subtitle is the Celsius or Fahrenheit degree sign, chosen by useCelsius.
        setSubtitle(AppUtils.useCelsius ? "\u2103" : "\u2109");
    }
}
