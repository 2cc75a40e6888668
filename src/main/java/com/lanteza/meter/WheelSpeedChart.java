/*
 * Configures a graph of wheel speed over time: it names its graph and metric types, builds left
 * and right axis series only when map styles exist, and resets the bounds, title and subtitle to
 * wheel speed defaults.
 */
package com.lanteza.meter;

import android.content.Context;

final class WheelSpeedChart extends GraphView2
{
    WheelSpeedChart(Context context)
    {
        super(context);
    }

    @Override
    MetricGraphType getGraphType()
    {
        return MetricGraphType.WheelSpeedByTime;
    }

    @Override
    MetricType getMetricType()
    {
        return MetricType.WheelSpeed;
    }

    @Override
    void buildSeries()
    {
        if (getMapStyles() != null)
        {
            // Both series are built with 3 and no distance unit, and follow the current highlight
            // state.
            HorizontalChartAxis primarySeries = new SummaryStatistic(getViewport(), 3, DistanceUnit2.None, false);
            primarySeries.setSelected(isHighlighted());
            setLeftAxis(primarySeries);
            PlainValueSeries secondarySeries = new PlainValueSeries(getViewport(), 3, DistanceUnit2.None, false);
            secondarySeries.setSelected(isHighlighted());
            setRightAxis(secondarySeries);
        }
        else
        {
            // Without map styles both axes are cleared rather than left from an earlier build.
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    @Override
    void reset()
    {
        super.reset();
        setLeftBound(getDefaultTimeMin());
        setRightBound(getDefaultTimeMax());
        setMinRangeX(getDefaultTimeMax());
        setTopBound(getDefaultWheelSpeedMin());
        setBottomBound(getDefaultWheelSpeedMax());
        setTitle(AppUtils.localize("GraphViewLabelWheelSpeed"));
        setSubtitle(AppUtils.localize("wheelRPMMeasurePlu"));
    }
}
