package com.lanteza.meter;

import android.content.Context;

final class CaloriesRateGraph extends GraphView2 {

    CaloriesRateGraph(final Context context) {
        super(context);
    }

    @Override
    final void buildSeries() {
        if (getSession() != null) {
            // Calories need no distance unit, so None is used for both series.
            DistanceUnit2 unit = DistanceUnit2.None;
            final ConvertedGraphView cal = new ConvertedGraphView(getFrame(), 3, unit, false);
            cal.setScale(getScale());
            setPrimarySeries(cal);
            final CalorieSeries calories = new CalorieSeries(getFrame(), 3, unit, false);
            calories.setScale(getScale());
            calories.setSamples(getSession().getSamples());
            setSecondarySeries(calories);
        }
        else {
            setPrimarySeries(null);
            setSecondarySeries(null);
        }
    }

    @Override
    final MetricGraphType getGraphKind() {
        return MetricGraphType.CaloriesRateByRunTime;
    }
    @Override
    final MetricType getMeasureType() {
        return MetricType.CaloriesRate;
    }

    @Override
    final void applyLabels() {
        super.applyLabels();

        // The x axis is run time, matching the CaloriesRateByRunTime graph kind.
        setXAxisFormatter(runTimeAxisFormatter());
        setXTouchFormatter(runTimeTouchFormatter());
        setXAxisTitle(runTimeTitle());

        setYAxisFormatter(caloriesRateAxisFormatter());
        setYTouchFormatter(caloriesRateTouchFormatter());
        setYAxisTitle(caloriesRateTitle());

        // Labels switch between calories and kilojoules following the app-wide energy setting.
        setGraphLabel(AppUtils.localize(AppUtils.useCalories ? "GraphViewLabelCaloriesRate" : "GraphViewLabelEnergyBurnRate"));
        setMeasureLabel(AppUtils.localize(AppUtils.useCalories ? "caloriesRateMeasure" : "kilojoulesRateMeasure"));
    }
}
