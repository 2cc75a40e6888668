/*
 * Graph of calories over time. buildSeries attaches a time axis on the left and a kilocalorie axis
 * on the right when map styles exist. reset restores the default bounds and picks the title and
 * subtitle from the calories-or-kilojoules setting.
 */
package com.lanteza.meter;

import android.content.Context;

final class CaloriesGraphView extends GraphView2 {

	CaloriesGraphView(final Context context) {
		super(context);
	}

	@Override
	void buildSeries() {
		// Without map styles both axes are set to null, so no axes are kept from an earlier build.
		if (getMapStyles() != null) {
			final DistanceUnit2 units;
			// The horizontal axis uses DistanceUnit2.None, and the same units value is passed to
			// the calorie axis.
			final HorizontalChartAxis timeSeries = new SummaryStatistic(getViewport(), 3, units = DistanceUnit2.None, false);
			timeSeries.setSelected(isHighlighted());
			setLeftAxis(timeSeries);
			final KilocalorieUnits calorieSeries = new KilocalorieUnits(getViewport(), 3, units, false);
			calorieSeries.setSelected(isHighlighted());
			setRightAxis(calorieSeries);
		} else {
			setLeftAxis(null);
			setRightAxis(null);
		}
	}

	@Override
	MetricGraphType getGraphType() {
		return MetricGraphType.CaloriesByTime;
	}

	@Override
	MetricType getMetricType() {
		return MetricType.Calories;
	}

	@Override
	void reset() {
		super.reset();
		setLeftBound(getDefaultTimeMin());
		setRightBound(getDefaultTimeMax());
		setMinRangeX(getDefaultTimeMax());
		// Top takes 0 and bottom the default maximum, matching layers such as DistanceGraph that
		// read top as the minimum and bottom as the maximum.
		setTopBound(0.0f);
		setBottomBound(getDefaultCaloriesMax());
		setMinRangeY(getDefaultCaloriesMinRange());
		setTitle(AppUtils.localize(AppUtils.useCalories ? "GraphViewLabelCalories" : "GraphViewLabelEnergyBurn"));
		// Kilojoule mode gets a unit subtitle; calorie mode has none.
		setSubtitle(AppUtils.useCalories ? null : AppUtils.localize("SettingsKilojoulesAbbrev"));
	}
}
