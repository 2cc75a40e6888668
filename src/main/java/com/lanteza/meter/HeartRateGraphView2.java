package com.lanteza.meter;

import android.content.Context;

final class HeartRateGraphView2 extends GraphView2 {
    HeartRateGraphView2(Context context) {
        super(context);
    }

    @Override
    void buildSeries() {
        if (getHeartRateSource() != null) {
            HorizontalChartAxis series = new SummaryStatistic(
                getFrame(),
                3,
                DistanceUnit.None,
                false
            );
            series.setSelected(isSelected());
            setLeftSeries(series);

            DirectMeasure rightSeries = new DirectMeasure(
                getFrame(),
                3,
                DistanceUnit.None,
                false
            );
            rightSeries.setSelected(isSelected());
            // Right-axis ticks are highlighted only while the heart rate source reports a valid
            // reading.
            rightSeries.setTicksHighlighted(getHeartRateSource().isValid());
            setRightSeries(rightSeries);
        }
        else {
            setLeftSeries(null);
            setRightSeries(null);
        }
    }

    @Override
    MetricGraphType getGraphKind() {
        return MetricGraphType.HeartRateByRunTime;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.HeartRate;
    }

    @Override
    void configure() {
        // The superclass runs first, and the values it sets are then reapplied through the setters
        // along with the title and unit label.
        super.configure();
        setMinValue(getMinValue());
        setMaxValue(getMaxValue());
        setStep(getStep());
        setTickCount(getTickCount());
        setLabelFormat(getLabelFormat());
        setDefaultUnit(getDefaultUnit());
        setTitle(AppUtils.localize("GraphViewLabelHeartRate"));
        setUnitLabel(AppUtils.localize("heartRateMeasurePlu"));
    }
}
