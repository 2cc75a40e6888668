/*
 * Configures a descent-over-time graph. reset restores the default time and descent bounds and
 * picks a title and a unit subtitle. buildSeries attaches a SummaryStatistic axis on the left and
 * a ConvertedValueSeries on the right. Both read the unit field, so setDistanceUnit must be called
 * before them for the unit to take effect.
 */
package com.lanteza.meter;

import android.content.Context;

final class DescentGraph2 extends GraphView2
{
    private DistanceUnit2 unit;

    DescentGraph2(Context context)
    {
        super(context);
    }

    @Override
    void buildSeries()
    {
        // With no map styles, both axes are cleared rather than kept from an earlier build.
        if (getMapStyles() != null)
        {
            HorizontalChartAxis summaryStatistic = new SummaryStatistic(getViewport(), 3, unit, false);
            summaryStatistic.setSelected(isHighlighted());
            setLeftAxis(summaryStatistic);
            ConvertedValueSeries descentSeries = new ConvertedValueSeries(getViewport(), 3, unit, false);
            descentSeries.setSelected(isHighlighted());
            setRightAxis(descentSeries);
        }
        else
        {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    void setDistanceUnit(DistanceUnit2 unit2)
    {
        unit = unit2;
    }

    @Override
    MetricGraphType getGraphType()
    {
        return MetricGraphType.DescentByTime;
    }

    @Override
    MetricType getMetricType()
    {
        return MetricType.Descent;
    }

    @Override
    void reset()
    {
        super.reset();
        setLeftBound(getDefaultTimeMin());
        setRightBound(getDefaultTimeMax());
        setMinRangeX(getDefaultTimeMax());
        setTopBound(getDefaultDescentMin());
        setBottomBound(getDefaultDescentMax());
        setTitle(AppUtils.localize("GraphViewLabelDescent"));
        // Any unit other than Miles or Kilometers, including a null unit, gets the nautical-miles
        // subtitle.
        if(unit == DistanceUnit2.Miles)
            setSubtitle(AppUtils.localize("minorDistanceMeasureMiles"));
        else if(unit == DistanceUnit2.Kilometers)
            setSubtitle(AppUtils.localize("minorDistanceMeasureKilometers"));
        else
            setSubtitle(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
    }
}
