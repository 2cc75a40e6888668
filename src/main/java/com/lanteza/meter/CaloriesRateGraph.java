/*
 * Configures a graph of energy burn rate against run time. When map styles are present it installs
 * a left and a right series with no distance unit. reset restores the default time and rate bounds
 * and picks calorie or kilojoule labels from AppUtils.useCalories.
 */
package com.lanteza.meter;

import android.content.Context;

final class CaloriesRateGraph extends GraphView2 {

    CaloriesRateGraph(final Context context) {
        super(context);
    }

    @Override
    final void buildSeries() {
        if (getMapStyles() != null) {
            DistanceUnit2 unit = DistanceUnit2.None;
            final ConvertedGraphView cal = new ConvertedGraphView(getViewport(), 3, unit, false);
            setLeftAxis(cal);
            final CalorieSeries calories = new CalorieSeries(getViewport(), 3, unit, false);
            setRightAxis(calories);
        }
        else {
            // Without map styles, both axes are cleared rather than left holding old series.
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    @Override
    final MetricGraphType getGraphType() {
        return MetricGraphType.CaloriesRateByRunTime;
    }
    @Override
    final MetricType getMetricType() {
        return MetricType.CaloriesRate;
    }

    @Override
    final void reset() {
        super.reset();
        setLeftBound(getDefaultTimeMin());
        setRightBound(getDefaultTimeMax());
        setMinRangeX(getDefaultTimeMax());
        // Top takes the minimum rate and bottom takes the maximum, the same pairing that
        // ScaledMetricGraph reads back through getBounds.
        setTopBound(getDefaultCaloriesRateMin());
        setBottomBound(getDefaultCaloriesRateMax());
        setMinRangeY(getDefaultCaloriesRateMinRange());
        setTitle(AppUtils.localize(AppUtils.useCalories ? "GraphViewLabelCaloriesRate" : "GraphViewLabelEnergyBurnRate"));
        setSubtitle(AppUtils.localize(AppUtils.useCalories ? "caloriesRateMeasure" : "kilojoulesRateMeasure"));
    }
}
