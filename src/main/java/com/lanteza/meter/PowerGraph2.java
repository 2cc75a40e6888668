package com.lanteza.meter;

import android.content.Context;

/**
 * Power graph over run time, with summary statistics as the primary series and a distance overlay
 * as the secondary series.
 */
final class PowerGraph2 extends GraphView2 {
    PowerGraph2(Context context) {
        super(context);
    }

    @Override
    void buildSeries() {
        // Both series are built over time, not distance.
        boolean distanceBased = false;

        // With no run summary both series are cleared, so no stale graph of an earlier run stays.
        if (getRunSummary() != null) {
            GraphSeries summary = new SummaryStatistic(getRunKey(), 3,
                                DistanceUnit2.None, distanceBased);
            summary.setSelected(getSelection());
            setPrimarySeries(summary);

            DistanceGraph overlay = new DistanceGraph(getRunKey(), 3,
                                    DistanceUnit2.None, distanceBased);
            overlay.setSelected(getSelection());
            // The overlay needs the run total, which is why it is only built when a summary
            // exists.
            overlay.setTotal(getRunSummary().getTotal());
            setSecondarySeries(overlay);
        } else {
            setPrimarySeries(null);
            setSecondarySeries(null);
        }
    }

    @Override
    MetricGraphType getSeriesMode() {
        return MetricGraphType.PowerByRunTime;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.Power;
    }

    @Override
    void applyLabels() {
        // Colours and labels are set after the base labels, so these power-specific values take
        // precedence.
        super.applyLabels();
        setLineColor(getPowerLineColor());
        setFillColor(getPowerFillColor());
        setAverageColor(getAverageLineColor());
        setMaximumColor(getMaximumLineColor());
        setMinimumColor(getMinimumLineColor());
        setGridColor(getAxisColor());
        setTitle(AppUtils.localize("GraphViewLabelPower"));
        setUnitLabel(AppUtils.localize("powerMeasurePlu"));
    }
 }
