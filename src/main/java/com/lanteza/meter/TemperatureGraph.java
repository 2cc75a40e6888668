package com.lanteza.meter;

import android.content.Context;

final class TemperatureGraph extends GraphView2 {

    TemperatureGraph(Context ctx) {
        super(ctx);
    }

    @Override
    void buildGraphSeries() {
        // Without a run summary, both series are cleared, so no stale temperature graph stays on
        // screen.
        final RunSummary statistics = getRunSummary();
        if (statistics != null) {
            // Temperature uses no distance unit, so both series use None.
            final DistanceUnit2 none = DistanceUnit2.None;
            HorizontalChartAxis statisticSeries = new SummaryStatistic(getContext(), 3, none, false);
            statisticSeries.setSelected(isSelected());
            setPrimarySeries(statisticSeries);

            final ImperialSummary summarySeries = new ImperialSummary(getContext(), 3, none, false);
            summarySeries.setSelected(isSelected());
            // The secondary series is capped at the run's maximum temperature.
            summarySeries.setMaximum(statistics.getMaxTemperature());
            setSecondarySeries(summarySeries);
        } else {
            setPrimarySeries(null);
            setSecondarySeries(null);
        }
    }

    @Override
    MetricGraphType getSourceType() {
        return MetricGraphType.TemperatureByRunTime;
    }

    @Override
    MetricType getGraphType() {
        return MetricType.Temperature;
    }

    @Override
    void configureGraph() {
        super.configureGraph();
        setShowGrid(isGridEnabled());
        setShowLabels(isLabelsEnabled());
        setShowTicks(isTicksEnabled());
        setShowAxis(isAxisEnabled());
        setUseTimeAxis(isTimeAxis());
        setShowLegend(isLegendEnabled());
        setLabelTitle(AppUtils.localize("GraphViewLabelTemperature"));
        // The symbol follows the app's Celsius setting, or Fahrenheit otherwise.
        setUnitSymbol(AppUtils.useCelsius ? "\u2103" : "\u2109");
    }
}
