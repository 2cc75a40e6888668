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
        // Both series need a selected point for the marker value, so without one the graph draws
        // no series.
        if(getSelectedPoint() != null)
        {
            GraphSeries summaryStatistic = new SummaryStatistic(getFrame(), 3, unit, false);
            summaryStatistic.setSelected(getSelection());
            setSummarySeries(summaryStatistic);

            ConvertedValueSeries descentSeries = new ConvertedValueSeries(getFrame(), 3, unit, false);
            descentSeries.setSelected(getSelection());
            descentSeries.setMarkerValue(getSelectedPoint().getSpeed());
            setValueSeries(descentSeries);
        }

        else
        {
            setSummarySeries(null);
            setValueSeries(null);
        }
    }

    void setUnit(DistanceUnit2 unit2)
    {
        unit = unit2;
    }

    @Override
    MetricGraphType getSortOrder()
    {
        return MetricGraphType.DescentByTime;
    }

    @Override
    MetricType getDirection()
    {
        return MetricType.Descent;
    }

    @Override
    void updateLabels()
    {
        super.updateLabels();

        // The x axis is time and the y axis is in the chosen distance unit, matching the
        // descent-by-time sort order.
        setXAxisMax(getTimeAxisMax());

        setXAxisMin(getTimeAxisMin());

        setXAxisStep(getTimeAxisStep());

        setYAxisMax(getValueAxisMax(unit));

        setYAxisMin(getValueAxisMin(unit));

        setYAxisStep(getValueAxisStep(unit));

        setGraphLabel(AppUtils.localize("GraphViewLabelDescent"));

        // Any unit other than Miles or Kilometers, including null, falls back to the
        // nautical-miles label.
        if(unit == DistanceUnit2.Miles)
            setUnitLabel(AppUtils.localize("minorDistanceMeasureMiles"));

        else if(unit == DistanceUnit2.Kilometers)
            setUnitLabel(AppUtils.localize("minorDistanceMeasureKilometers"));

        else
            setUnitLabel(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
    }
}
