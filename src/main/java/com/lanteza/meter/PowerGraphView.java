package com.lanteza.meter;

import android.content.Context;

/**
 * Power graph drawn against the run's time axis, with a data series and a trend series.
 */
final class PowerGraphView extends GraphView2 {
    PowerGraphView(Context context) {
        super(context);
    }

    @Override
    void configure() {
        // Base configuration runs first so the colors and labels set here replace its defaults.
        super.configure();

        setLineColor(defaultLineColor());
        setFillColor(defaultFillColor());
        setGridColor(defaultGridColor());
        setTrendLineColor(defaultTrendLineColor());
        setTrendFillColor(defaultTrendFillColor());
        setLabelColor(defaultLabelColor());

        setLabel(AppUtils.localize("GraphViewLabelPower"));
        setUnitLabel(AppUtils.localize("powerMeasurePlu"));
    }

    @Override
    void updateSeries() {
        // Without run data both series are cleared so nothing stale is drawn.
        if (getRunData() != null) {
            HorizontalChartAxis dataSeries = new SummaryStatistic(getRunId(), 3, DistanceUnit.None, false);
            dataSeries.setAxis(getAxis());
            setDataSeries(dataSeries);

            // The trend series needs the unit setting from the run data; the data series is not
            // given it.
            DistanceGraph trendSeries = new DistanceGraph(getRunId(), 3, DistanceUnit.None, false);
            trendSeries.setAxis(getAxis());
            trendSeries.setMetric(getRunData().isMetric());
            setTrendSeries(trendSeries);
        } else {
            setDataSeries(null);
            setTrendSeries(null);
        }
    }

    @Override
    MetricGraphType getGraphKind() { return MetricGraphType.PowerByTime; }

    @Override
    MetricType getMetricType() { return MetricType.Power; }
}
