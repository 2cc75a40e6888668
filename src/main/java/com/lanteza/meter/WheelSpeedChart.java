package com.lanteza.meter;

import android.content.Context;

/**
 * Wheel speed chart over time; both series exist only while sensor data is present.
 */
final class WheelSpeedChart extends GraphView2
{
    WheelSpeedChart(Context context)
    {
        super(context);
    }

    @Override
    MetricGraphType getGraphKind()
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
        if (getSensorData() != null)
        {
            HorizontalChartAxis primarySeries = new SummaryStatistic(getChartContext(), 3, DistanceUnit2.None, false);
            primarySeries.setSelected(isSelectedSeries());
            setPrimarySeries(primarySeries);

            PlainValueSeries secondarySeries = new PlainValueSeries(getChartContext(), 3, DistanceUnit2.None, false);
            secondarySeries.setSelected(isSelectedSeries());
            // The secondary series uses the sensor's wheel circumference as its baseline.
            secondarySeries.setBaseline(getSensorData().getWheelCircumference());
            setSecondarySeries(secondarySeries);
        }
        else
        {
            // Without sensor data both series are cleared so stale series from an earlier build
            // are not drawn.
            setPrimarySeries(null);
            setSecondarySeries(null);
        }
    }

    @Override
    void configure()
    {
        // The base setup runs first so the wheel-speed values below override it.
        super.configure();

        setMetricTitle(getMetricTitleValue());
        setUnitLabel(getUnitLabelValue());
        setVisible(isVisibleValue());
        setMinValue(getMinValueValue());
        setMaxValue(getMaxValueValue());
        setScaleFactor(getScaleFactorValue());
        setAxisLabel(AppUtils.localize("GraphViewLabelWheelSpeed"));
        setUnitText(AppUtils.localize("wheelRPMMeasurePlu"));
    }
}
