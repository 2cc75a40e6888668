/*
 * Configures a graph of cycle cadence against time. reset restores the default time and cadence
 * bounds and localized titles, and buildSeries attaches left and right series for sequence 3 only
 * when map styles exist.
 */
package com.lanteza.meter;

import android.content.Context;

final class CycleCadenceGraph2 extends GraphView2 {
    CycleCadenceGraph2(Context context) {
        super(context);
    }

    @Override
    void buildSeries() {
        // Both series take the highlight state at build time, so a later highlight change needs a
        // rebuild to reach them.
        if (getMapStyles() != null) {
            HorizontalChartAxis primarySeries = new SummaryStatistic(getViewport(), 3, DistanceUnit2.None, false);
            primarySeries.setSelected(isHighlighted());
            setLeftAxis(primarySeries);
            SpeedGraphSeries2 secondarySeries = new SpeedGraphSeries2(getViewport(), 3, DistanceUnit2.None, false);
            secondarySeries.setSelected(isHighlighted());
            setRightAxis(secondarySeries);
        } else {
            // Without map styles both axes are cleared, so the graph draws no series.
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.CycleCadenceByTime;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.CycleCadence;
    }

    @Override
    void reset() {
        // The base reset runs first so these defaults override whatever it sets.
        super.reset();
        setLeftBound(getDefaultTimeMin());
        setRightBound(getDefaultTimeMax());
        setMinRangeX(getDefaultTimeMax());
        setTopBound(getDefaultCycleCadenceMin());
        setBottomBound(getDefaultCycleCadenceMax());
        setMinRangeY(getDefaultCycleCadenceMinRange());
        setTitle(AppUtils.localize("GraphViewLabelCycleCadence"));
        setSubtitle(AppUtils.localize("cycleCadenceMeasurePlu"));
    }
}
