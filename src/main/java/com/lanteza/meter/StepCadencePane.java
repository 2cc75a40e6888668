/*
 * Graph pane for step cadence plotted against run time. reset restores the default time and
 * cadence bounds and the localized labels. buildSeries installs a left and a right axis only when
 * getMapStyles() returns non-null, and clears both otherwise.
 */
package com.lanteza.meter;

import android.content.Context;

final class StepCadencePane extends GraphView2 {

    StepCadencePane(Context context) {
        super(context);
    }

    @Override
    void buildSeries() {
        // Axes are rebuilt on each call and take the highlight state at that moment; without map
        // styles both are set to null rather than kept from an earlier build.
        if (getMapStyles() != null) {
            HorizontalChartAxis horizontalChartAxis = new SummaryStatistic(getViewport(), 3, DistanceUnit2.None, false);
            horizontalChartAxis.setSelected(isHighlighted());
            setLeftAxis(horizontalChartAxis);
            RawValueSeries rawValueSeries = new RawValueSeries(getViewport(), 3, DistanceUnit2.None, false);
            rawValueSeries.setSelected(isHighlighted());
            setRightAxis(rawValueSeries);
            return;
        }
        setLeftAxis(null);
        setRightAxis(null);
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.StepCadenceByRunTime;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.StepCadence;
    }

    @Override
    void reset() {
        super.reset();
        // super.reset() runs first, so these defaults are applied after whatever the base class
        // resets.
        setLeftBound(getDefaultTimeMin());
        setRightBound(getDefaultTimeMax());
        setMinRangeX(getDefaultTimeMax());
        setTopBound(getDefaultStepCadenceMin());
        setBottomBound(getDefaultStepCadenceMax());
        setTitle(AppUtils.localize("GraphViewLabelStepCadence"));
        setSubtitle(AppUtils.localize("stepCadenceMeasurePlu"));
    }
}
