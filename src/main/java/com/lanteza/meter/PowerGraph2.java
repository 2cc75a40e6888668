/*
 * Configures a power-over-run-time graph on top of GraphView2: reset sets the default time range
 * on the x axis, the default power range on the y axis and localized titles.
 */
package com.lanteza.meter;

import android.content.Context;

final class PowerGraph2 extends GraphView2 {
    PowerGraph2(Context context) {
        super(context);
    }

    @Override
    void buildSeries() {
        // Both axes are built with distanceBased false; when getMapStyles() is null they are
        // cleared instead, so no axis survives from an earlier build.
        boolean distanceBased = false;
        if (getMapStyles() != null) {
            HorizontalChartAxis summary = new SummaryStatistic(getViewport(), 3,
                                DistanceUnit2.None, distanceBased);
            summary.setSelected(isHighlighted());
            setLeftAxis(summary);
            DistanceGraph overlay = new DistanceGraph(getViewport(), 3,
                                    DistanceUnit2.None, distanceBased);
            overlay.setSelected(isHighlighted());
            setRightAxis(overlay);
        } else {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.PowerByRunTime;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.Power;
    }

    @Override
    void reset() {
        // The base reset runs first so that these bounds replace whatever it sets.
        super.reset();
        setLeftBound(getDefaultTimeMin());
        setRightBound(getDefaultTimeMax());
        setMinRangeX(getDefaultTimeMax());
        setTopBound(getDefaultPowerMin());
        setBottomBound(getDefaultPowerMax());
        setMinRangeY(getDefaultPowerMinRange());
        setTitle(AppUtils.localize("GraphViewLabelPower"));
        setSubtitle(AppUtils.localize("powerMeasurePlu"));
    }
 }
