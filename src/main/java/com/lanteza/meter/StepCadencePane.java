package com.lanteza.meter;

import android.content.Context;

/**
 * Graph pane that plots step cadence against run time.
 */
final class StepCadencePane extends GraphView2 {

    StepCadencePane(Context context) {
        super(context);
    }

    @Override
    void populateGraphs() {
        // Without statistics both the axis and the series are cleared, so the graph draws nothing
        // rather than stale data.
        if (getStatistics() != null) {
            HorizontalChartAxis horizontalChartAxis = new SummaryStatistic(getContext(), 3, DistanceUnit2.None, false);
            horizontalChartAxis.setSelected(isHighlighted());
            setHorizontalAxis(horizontalChartAxis);
            RawValueSeries rawValueSeries = new RawValueSeries(getContext(), 3, DistanceUnit2.None, false);
            rawValueSeries.setSelected(isHighlighted());
            // The series is scaled against the largest value in the statistics, so the reference
            // changes as the statistics change.
            rawValueSeries.setReferenceValue(getStatistics().getMax());
            setValueSeries(rawValueSeries);
            return;
        }
        setHorizontalAxis(null);
        setValueSeries(null);
    }

    @Override
    MetricGraphType getSubMode() {
        return MetricGraphType.StepCadenceByRunTime;
    }

    @Override
    MetricType getMode() {
        return MetricType.StepCadence;
    }

    @Override
    void updateLabels() {
        super.updateLabels();
        // Each display setting is read back and applied again after the base labels are updated,
        // so the base call cannot leave them reset.
        setGridVisible(isGridVisible());
        setLegendVisible(isLegendVisible());
        setLineWidth(getLineWidth());
        setColorScheme(getColorScheme());
        setFillEnabled(isFillEnabled());
        setDataPoints(getDataPoints());
        setTitle(AppUtils.localize("GraphViewLabelStepCadence"));
        setUnitLabel(AppUtils.localize("stepCadenceMeasurePlu"));
    }
}
