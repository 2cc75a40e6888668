package com.lanteza.meter;

import android.content.Context;

final class CaloriesGraphView extends GraphView2 {

	CaloriesGraphView(final Context context) {
		super(context);
	}

	@Override
	void configureSeries() {
		if (getDataSet() != null) {
			final DistanceUnit units;
			// The horizontal axis uses DistanceUnit.None, and the same units value is passed to
			// the calorie axis.
			final HorizontalChartAxis timeSeries = new SummaryStatistic(getPlotArea(), 3, units = DistanceUnit.None, false);
			timeSeries.setSelected(isActiveGraph());
			setHorizontalAxis(timeSeries);

			final KilocalorieUnits calorieSeries = new KilocalorieUnits(getPlotArea(), 3, units, false);
			calorieSeries.setSelected(isActiveGraph());
			calorieSeries.setTicksHighlighted(getDataSet().highlightTicks());
			setVerticalAxis(calorieSeries);
		} else {
			setHorizontalAxis(null);
			setVerticalAxis(null);
		}
	}

	@Override
	MetricGraphType getGraphType() {
		return MetricGraphType.CaloriesByTime;
	}

	@Override
	MetricType getValueType() {
		return MetricType.Calories;
	}

	@Override
	void refreshLabels() {
		super.refreshLabels();
		setGridColor(getDefaultGridColor());
		setAxisColor(getDefaultAxisColor());
		setFillColor(getDefaultFillColor());
		setTitleTextSize(getDefaultTitleTextSize());
		setTickTextSize(getDefaultTickTextSize());
		setLineWidth(getDefaultLineWidth());
		// The label and unit depend on AppUtils.useCalories: calories show no unit label, while
		// the energy-burn wording is labelled in kilojoules.
		setAxisTitle(AppUtils.localize(AppUtils.useCalories ? "GraphViewLabelCalories" : "GraphViewLabelEnergyBurn"));
		setUnitLabel(AppUtils.useCalories ? null : AppUtils.localize("SettingsKilojoulesAbbrev"));
	}
}
