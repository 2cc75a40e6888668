/*
 * Draws a step cadence over time graph. When map styles are present, buildSeries creates a left
 * and a right axis from the current viewport, both highlighted the same way as the graph;
 * otherwise it clears both axes. reset restores the default time range and cadence bounds and sets
 * the localized title and subtitle.
 */
package com.lanteza.meter;

import android.content.Context;

final class StepCadenceChartFragment extends GraphView2
{
    /**
     * Instantiates the StepCadenceChartFragment class
     */
    StepCadenceChartFragment(Context ctx)
    {
        super(ctx);
    }

    @Override
    void buildSeries()
    {
        if (getMapStyles() != null)
        {
            DistanceUnit2 unit;
            // Both axes are built with the same arguments, and unit is set once to
            // DistanceUnit2.None so the right axis reuses it.
            HorizontalChartAxis xAxis = new SummaryStatistic(getViewport(), 3, unit = DistanceUnit2.None, false);
            xAxis.setSelected(isHighlighted());
            setLeftAxis(xAxis);
            RawValueSeries ySeries = new RawValueSeries(getViewport(), 3, unit, false);
            ySeries.setSelected(isHighlighted());
            setRightAxis(ySeries);
        }
        else
        {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    @Override
    MetricGraphType getGraphType()
    {
        return MetricGraphType.StepCadenceByTime;
    }

    @Override
    MetricType getMetricType()
    {
        return MetricType.StepCadence;
    }

    @Override
    void reset()
    {
        super.reset();
        setLeftBound(getDefaultTimeMin());
        setRightBound(getDefaultTimeMax());
        // The minimum horizontal range is set to the default maximum time, so by default the view
        // cannot be zoomed below the full time span.
        setMinRangeX(getDefaultTimeMax());
        // The top bound takes the default minimum cadence and the bottom bound takes the default
        // maximum.
        setTopBound(getDefaultStepCadenceMin());
        setBottomBound(getDefaultStepCadenceMax());
        setTitle(AppUtils.localize("GraphViewLabelStepCadence"));
        setSubtitle(AppUtils.localize("stepCadenceMeasurePlu"));
    }
}
